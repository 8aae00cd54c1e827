package dev.taltanex

/**
 * A route for the screen's access units: the relay socket or the P2P video channel.
 */
interface PacketTransport {
    val ready: Boolean
    /**
     * False means the unit was dropped; the caller counts it and goes on with the next one.
     */
    fun sendVideo(plainAu: ByteArray): Boolean
    fun close()
}
