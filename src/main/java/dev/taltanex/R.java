package dev.taltanex;

public final class R {
  private R() {}

  public static final class color {
    public static int fa_action = 0x7f010000;
    public static int fa_bg = 0x7f010001;
    public static int fa_danger = 0x7f010002;
    public static int fa_ink = 0x7f010003;
    public static int fa_muted = 0x7f010004;
    public static int fa_on_action = 0x7f010005;
    public static int fa_soft = 0x7f010006;
    public static int fa_surface = 0x7f010007;

    private color() {}
  }

  public static final class drawable {
    public static int ic_taltanex = 0x7f020000;

    private drawable() {}
  }

  public static final class string {
    public static int accessibility_description = 0x7f030000;
    public static int app_name = 0x7f030001;
    public static int relay_keyboard = 0x7f030002;

    private string() {}
  }

  public static final class style {
    public static int TaltaNexTheme = 0x7f040000;
    public static int FamilyDialog = 0x7f040001;
    public static int InputMethodPickerTheme = 0x7f040002;

    private style() {}
  }

  public static final class xml {
    public static int accessibility = 0x7f050000;
    public static int data_extraction_rules = 0x7f050001;
    public static int relay_ime = 0x7f050002;

    private xml() {}
  }
}
