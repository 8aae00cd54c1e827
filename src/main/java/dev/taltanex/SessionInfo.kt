/*
 * Process-wide holder of session status, connection credentials and streaming counters; url, token
 * and secret are the fields without volatile.
 */
package dev.taltanex

object SessionInfo {
    @Volatile var state: SessionState = SessionState.DISCONNECTED
    @Volatile var detail: String = "尚未开始协助"
    var url: String = ""
    var token: String = ""
    var secret: String = ""
    @Volatile var active: Boolean = false
    @Volatile var videoRateKbps: Double = 0.0
    @Volatile var bytes: Long = 0
    @Volatile var dropped: Long = 0
    @Volatile var reconnects: Int = 0
    @Volatile var waitingKeyFrame: Boolean = true
}
