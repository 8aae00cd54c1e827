package dev.taltanex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.taltanex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10002;
  public static final String VERSION_NAME = "1.3.0";
  public static final boolean COMMERCIAL = true;
  public static final String LICENSE_SERVER = "https://license-server.example";
  public static final boolean CLOUD_TEST = true;
}
