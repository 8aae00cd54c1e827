package dev.taltanex

import dev.taltanex.stubs.Peer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The pairing and frame rules every route rests on, against the computer's end of the protocol.
 */
@RunWith(RobolectricTestRunner::class)
class SecureSessionTest {
    /**
     * 64 hex digits make a 32-byte secret; the 16-byte one in the first test is refused.
     */
    private val secret = "5a".repeat(32)

    private fun paired(peerSecret: String = secret): Pair<SecureSession, Peer> {
        val phone = SecureSession(secret)
        val computer = Peer(peerSecret.unhex(), "cloud-relay-v1")
        val reply = computer.reply(JSONObject().put("pub", phone.pub).put("nonce", phone.nonce).put("helloMac", phone.helloMac()))
        phone.finish(reply.getString("pub"), reply.getString("nonce"), reply.getString("replyMac"))
        return phone to computer
    }

    /**
     * Asserts that the block throws SecureFrameException and returns its reasonCode, so each frame
     * check compares a single code.
     */
    private fun reason(block: () -> Unit) = assertThrows(SecureFrameException::class.java, block).reasonCode

    @Test
    fun pairingNeedsTheSameSecretAndRunsOnce() {
        assertThrows(IllegalArgumentException::class.java) { SecureSession("ab".repeat(16)) }
        val phone = SecureSession(secret)
        val other = Peer("77".repeat(32).unhex(), "cloud-relay-v1")
        // The computer's reply is bound to its own secret, so the phone refuses it.
        val bind = dev.taltanex.stubs.mac("77".repeat(32).unhex(), "reply|${phone.pub}|${phone.nonce}|${other.pub}|${other.nonce}".toByteArray())
        val refused = assertThrows(IllegalArgumentException::class.java) { phone.finish(other.pub, other.nonce, bind.hex()) }
        assertEquals("配对身份验证失败", refused.message)
        // A second finish on a finished session throws IllegalStateException, even with arguments
        // that fail the MAC check above, so the state is checked before the MAC.
        val (done, _) = paired()
        assertThrows(IllegalStateException::class.java) { done.finish(other.pub, other.nonce, bind.hex()) }
    }

    @Test
    fun framesOpenInOrderOnceAndOnlyOnInboundChannels() {
        val (phone, computer) = paired()
        // The three frames get successive sequence numbers, and the middle one is never opened, so
        // the third arrives after a gap.
        val first = computer.seal(3, "one".toByteArray())
        computer.seal(3, "skipped".toByteArray())
        val third = computer.seal(3, "three".toByteArray())
        assertArrayEquals("one".toByteArray(), phone.open(first).second)
        assertEquals("FRAME_SEQUENCE", reason { phone.open(first) })
        // Only a copy is altered, so the real third frame can still be opened afterwards.
        val tampered = third.copyOf().also { it[12] = (it[12] + 1).toByte() }
        assertEquals("FRAME_AUTH", reason { phone.open(tampered) })
        // A gap is allowed, and the forged frame did not move the window.
        assertArrayEquals("three".toByteArray(), phone.open(third).second)
        assertEquals("FRAME_CHANNEL", reason { phone.open(computer.seal(2, ByteArray(4))) })
        assertEquals("FRAME_HEADER", reason { phone.open(ByteArray(25)) })
        assertArrayEquals("up".toByteArray(), computer.open(phone.seal(5, "up".toByteArray())).second)
    }

    @Test
    fun hexIsTwoDigitsEachEitherCase() {
        // Both cases parse and output is lowercase; an empty, odd-length or non-hex string throws.
        assertArrayEquals(byteArrayOf(0x0f, -1), "0fFF".unhex())
        assertEquals("0fff", byteArrayOf(0x0f, -1).hex())
        listOf("", "abc", "zz").forEach { assertThrows(IllegalArgumentException::class.java) { it.unhex() } }
    }
}
