package dev.taltanex

/**
 * What the file transfers show the phone user. Like SessionInfo, each field is published on its
 * own; MainActivity reads them together for its status line.
 */
object DocumentTransferInfo {
    @Volatile var busy: Boolean = false
    @Volatile var name: String = ""
    @Volatile var size: Long = 0
    @Volatile var transferred: Long = 0
    @Volatile var message: String = ""
}
