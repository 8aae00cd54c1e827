/*
 * Pairs with a peer over a shared 32-byte secret, then encrypts and decrypts numbered frames on
 * six channels. The caller sends pub, nonce and helloMac(), then passes the peer's key, nonce and
 * reply MAC to finish(). finish() checks that MAC, runs X25519 and derives an AES key and a 4-byte
 * nonce prefix for each channel. seal, open and fragmentMac work only after finish() succeeds.
 * Per-channel counters in tx and rx require frames to arrive in rising sequence order. The hex
 * helpers convert keys and nonces to and from text.
 */
package dev.taltanex

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class SecureSession(
    secretHex: String,
    privateBytes: ByteArray? = null,
    nonceBytes: ByteArray? = null,
    private val domain: String = "cloud-relay-v1",
) {
    /**
     * Construction fails unless the hex decodes to exactly 32 bytes; finish zeroes this array.
     */
    private val secret = secretHex.unhex().also { require(it.size == 32) }
    private val rng = SecureRandom()
    private var privateKey: X25519PrivateKeyParameters? = if (privateBytes == null) {
        X25519PrivateKeyParameters(rng)
    } else {
        X25519PrivateKeyParameters(privateBytes, 0)
    }
    val pub: String = privateKey!!.generatePublicKey().encoded.hex()
    /**
     * Sixteen bytes, so 32 hex characters, the same length finish requires of the remote nonce.
     */
    val nonce: String = (nonceBytes ?: ByteArray(16).also(rng::nextBytes)).hex()
    var ready = false; private set
    private val keys = mutableMapOf<Int, ByteArray>()
    private val prefixes = mutableMapOf<Int, ByteArray>()
    private val tx = mutableMapOf<Int, Long>()
    private val rx = mutableMapOf<Int, Long>()

    fun helloMac(): String = "hello|$pub|$nonce".toByteArray().let { hmac(secret, it).hex() }
    fun finish(remotePub: String, remoteNonce: String, signature: String) {
        check(!ready)
        // 64 hex characters encode a 32-byte X25519 key; 32 encode a 16-byte nonce.
        require(remotePub.length == 64 && remoteNonce.length == 32)
        // The peer's signature must cover this exact string, with the local key and nonce first.
        val bind = "reply|$pub|$nonce|$remotePub|$remoteNonce".toByteArray()
        val bindMac = hmac(secret, bind)
        // Constant-time comparison; a wrong or malformed signature throws before any key is
        // derived.
        if (!MessageDigest.isEqual(bindMac, signature.unhex())) {
            throw IllegalArgumentException("配对身份验证失败")
        }
        val shared = ByteArray(32)
        X25519Agreement().apply { init(privateKey); calculateAgreement(X25519PublicKeyParameters(remotePub.unhex(), 0), shared, 0) }
        // Keying with the verified MAC ties every derived key to this exchange's keys and nonces.
        val mid = hmac(bindMac, shared)
        listOf(1 to "video", 2 to "state", 3 to "control", 4 to "file-upload", 5 to "file-download", 6 to "fragment-auth").forEach {
            val info = "$domain|${it.second}".toByteArray()
            // Key = HMAC(mid, info||1), 32 bytes, so AES-256; with the default domain, channel 3
            // uses info "cloud-relay-v1|control".
            val key = hmac(mid, info + byteArrayOf(1)); keys[it.first] = key
            prefixes[it.first] = hmac(mid, key + info + byteArrayOf(2)).copyOf(4)
        }
        // Wipes the pairing secret and intermediates; the channel keys stay in the maps for the
        // session.
        secret.fill(0); shared.fill(0); mid.fill(0); privateKey = null; ready = true
    }
    fun seal(kind: Int, data: ByteArray): ByteArray {
        check(ready)
        // Each kind starts at 1; a kind outside 1 to 6 has no key, so getValue below throws.
        val seq = (tx[kind] ?: 0) + 1
        check(seq > 0 && seq < Long.MAX_VALUE)
        tx[kind] = seq
        // Ten bytes: version 1, kind, then the big-endian sequence, sent in clear but
        // authenticated as AAD.
        val header = ByteBuffer.allocate(10).put(1).put(kind.toByte()).putLong(seq).array()
        // 12-byte GCM nonce = 4-byte channel prefix + 8-byte sequence, distinct per key while the
        // counter rises.
        val nonce = ByteBuffer.allocate(12).put(prefixes.getValue(kind)).putLong(seq).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.getValue(kind), "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        // Output is the 10-byte header, then the ciphertext and its 16-byte tag.
        return header + cipher.doFinal(data)
    }

    /**
     * HMAC-SHA256 under the fragment-auth key; no sequence number is mixed in, so it returns 32
     * bytes for the data alone.
     */
    fun fragmentMac(data: ByteArray): ByteArray {
        check(ready)
        return hmac(keys.getValue(6), data)
    }
    fun open(packet: ByteArray): Pair<Int, ByteArray> {
        check(ready)
        // 26 bytes = 10-byte header + 16-byte tag, the smallest frame with an empty payload.
        if (packet.size < 26 || packet[0].toInt() != 1) {
            throw SecureFrameException("FRAME_HEADER")
        }
        val header = ByteBuffer.wrap(packet)
        header.get()
        val kind = header.get().toInt()
        val sequence = header.long
        // 0 before any frame, so the first accepted sequence is at least 1.
        val lastAccepted = rx[kind] ?: 0L
        // Only the control and file-upload channels are accepted inbound.
        if (kind != 3 && kind != 4) {
            throw SecureFrameException("FRAME_CHANNEL", kind, sequence)
        }
        // After 5 is accepted, 5 or 4 is rejected and 9 passes; gaps are allowed.
        if (sequence <= 0L || sequence <= lastAccepted) {
            throw SecureFrameException("FRAME_SEQUENCE", kind, sequence, lastAccepted)
        }
        val nonce = ByteBuffer.allocate(12).put(prefixes.getValue(kind)).putLong(sequence).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keys.getValue(kind), "AES"), GCMParameterSpec(128, nonce))
        // The header is the AAD, so a changed kind or sequence fails the tag check.
        cipher.updateAAD(packet.copyOfRange(0, 10))
        val plaintext = try {
            cipher.doFinal(packet, 10, packet.size - 10)
        } catch (_: GeneralSecurityException) {
            throw SecureFrameException("FRAME_AUTH", kind, sequence, lastAccepted)
        }
        // Advances only after the tag verifies, so a forged frame cannot move the window.
        rx[kind] = sequence
        return kind to plaintext
    }

    companion object {
        /**
         * Creates a new Mac on each call and returns 32 bytes.
         */
        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    }
}

private const val HEX_DIGITS = "0123456789abcdef"
/**
 * Emits lowercase, two characters per byte.
 */
fun ByteArray.hex(): String = buildString(size * 2) {
    for (b in this@hex) { val v = b.toInt() and 0xff; append(HEX_DIGITS[v ushr 4]); append(HEX_DIGITS[v and 0x0f]) }
}
private fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> this - '0'
    in 'a'..'f' -> this - 'a' + 10
    in 'A'..'F' -> this - 'A' + 10
    else -> throw IllegalArgumentException("无效十六进制")
}
/**
 * Accepts either case; empty or odd-length input throws IllegalArgumentException.
 */
fun String.unhex(): ByteArray {
    require(isNotEmpty() && length % 2 == 0)
    return ByteArray(length / 2) { ((this[it * 2].hexValue() shl 4) or this[it * 2 + 1].hexValue()).toByte() }
}
