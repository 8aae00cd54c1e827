// Stand-in for the computer page's crypto: its end of the phone's SecureSession pairing and
// frames, written from the phone's wire format (hello/reply MACs, X25519, HMAC-SHA256 key
// derivation, AES-GCM frames with a 10-byte header). Outbound it seals kinds 3 and 4; inbound it
// opens kinds 1, 2 and 5, the mirror of the phone's rules.
package dev.taltanex.stubs

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject

/**
 * reply() must run before anything else: it checks the hello MAC and derives a key and a 4-byte
 * nonce prefix for each of kinds 1 to 6. seal(), open() and fragmentMac() then look these up, and
 * calling them earlier throws from getValue. seal() and open() keep separate sequence counters for
 * each kind, and open() rejects any sequence that is not above the last one it accepted.
 */
fun hex(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)
fun unhex(text: String): ByteArray = HexFormat.of().parseHex(text)
fun mac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

class Peer(private val secret: ByteArray, private val domain: String) {
    private val random = SecureRandom()
    private val key = X25519PrivateKeyParameters(random)
    val pub = hex(key.generatePublicKey().encoded)
    val nonce = hex(ByteArray(16).also(random::nextBytes))
    private val keys = HashMap<Int, ByteArray>()
    private val prefixes = HashMap<Int, ByteArray>()
    private val tx = HashMap<Int, Long>()
    private val rx = HashMap<Int, Long>()

    /**
     * Checks the phone's hello and answers it; the frame keys exist from then on.
     */
    fun reply(m: JSONObject): JSONObject {
        val devicePub = m.getString("pub")
        val deviceNonce = m.getString("nonce")
        require(MessageDigest.isEqual(mac(secret, "hello|$devicePub|$deviceNonce".toByteArray()), unhex(m.getString("helloMac")))) {
            "hello MAC does not match the pairing secret"
        }
        val bind = mac(secret, "reply|$devicePub|$deviceNonce|$pub|$nonce".toByteArray())
        val shared = ByteArray(32)
        X25519Agreement().apply { init(key); calculateAgreement(X25519PublicKeyParameters(unhex(devicePub), 0), shared, 0) }
        val root = mac(bind, shared)
        listOf("video", "state", "control", "file-upload", "file-download", "fragment-auth").forEachIndexed { index, name ->
            val info = "$domain|$name".toByteArray()
            val channelKey = mac(root, info + byteArrayOf(1))
            keys[index + 1] = channelKey
            prefixes[index + 1] = mac(root, channelKey + info + byteArrayOf(2)).copyOf(4)
        }
        return JSONObject().put("pub", pub).put("nonce", nonce).put("replyMac", hex(bind))
    }

    val ready get() = keys.isNotEmpty()

    private fun cipher(mode: Int, kind: Int, sequence: Long) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(keys.getValue(kind), "AES"),
            GCMParameterSpec(128, ByteBuffer.allocate(12).put(prefixes.getValue(kind)).putLong(sequence).array()))
    }

    @Synchronized
    fun seal(kind: Int, data: ByteArray): ByteArray {
        val sequence = (tx[kind] ?: 0) + 1
        tx[kind] = sequence
        val header = ByteBuffer.allocate(10).put(1).put(kind.toByte()).putLong(sequence).array()
        return header + cipher(Cipher.ENCRYPT_MODE, kind, sequence).apply { updateAAD(header) }.doFinal(data)
    }

    @Synchronized
    fun open(packet: ByteArray): Pair<Int, ByteArray> {
        require(packet.size >= 26 && packet[0].toInt() == 1) { "frame header" }
        val kind = packet[1].toInt()
        val sequence = ByteBuffer.wrap(packet, 2, 8).long
        require(kind == 1 || kind == 2 || kind == 5) { "frame kind $kind" }
        require(sequence > (rx[kind] ?: 0)) { "frame sequence" }
        val plain = cipher(Cipher.DECRYPT_MODE, kind, sequence).apply { updateAAD(packet, 0, 10) }.doFinal(packet, 10, packet.size - 10)
        rx[kind] = sequence
        return kind to plain
    }

    fun fragmentMac(data: ByteArray) = mac(keys.getValue(6), data)
}
