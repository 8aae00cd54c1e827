// Stand-in for the computer page's P2P side and the relay's RTC signalling (/api/v2/rtc/device):
// the grant and its renewals, the signed envelopes in role "browser", reply/file_reply for the two
// key domains, an offer and a host candidate on 127.0.0.1, and the offerer's end of the
// org.webrtc stand-in's TCP wire ([type][channel][length][payload]) with the channels
// orange-video-v1 (0) and file-dc (1).
package dev.taltanex.stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Browser(private val computer: Computer, val attempt: String, private val print: (String) -> Unit) {
    private val secret = unhex(computer.secret)
    private val generation = "g-${attempt.take(8)}"
    private val controller = "computer-1"
    private val session = computer.sessionId
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val listening = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private var signal: WebSocket? = null
    private var seq = 0L
    private var media: Peer? = null
    private var files: Peer? = null
    private var socket: Socket? = null
    private var output: DataOutputStream? = null
    private var fileReady = false
    /** Whether grants are renewed before the lease ends; the console can stop it. */
    var renewing = true
    var ttl = 30_000L
    private val fragments = HashMap<Long, ByteArrayOutputStream>()

    val route get() = if (fileReady && socket?.isClosed == false) "p2p" else "wss"

    private fun mac(payload: String, role: String) =
        hex(mac(secret, "orange-signal-v1|$session|$generation|$controller|$role|$payload".toByteArray()))

    fun grant() = synchronized(computer) {
        val now = System.currentTimeMillis()
        signal?.send(JSONObject().put("type", "grant").put("deviceId", "phone-1").put("attempt", attempt).put("ttlMs", ttl)
            .put("expiresAtMs", now + ttl).put("sessionId", session).put("generation", generation).put("controllerId", controller)
            .put("capabilities", JSONObject().put("fileTransfer", computer.fileAllowed)).toString())
    }

    private fun send(type: String, body: JSONObject = JSONObject()) {
        val payload = body.put("type", type).put("session", session).put("generation", generation).put("seq", ++seq).toString()
        signal?.send(JSONObject().put("payload", payload).put("mac", mac(payload, "browser")).toString())
    }

    /** Tells the phone to leave p2p and go back to the relay. */
    fun fallback() = synchronized(computer) { send("fallback") }

    val signalling = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(computer) { signal = webSocket }
            print("relay: rtc signalling open")
            grant()
            timer.scheduleWithFixedDelay({ if (renewing) grant() }, 10, 10, TimeUnit.SECONDS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(computer) {
            try {
                val envelope = JSONObject(text)
                val payload = envelope.getString("payload")
                require(envelope.getString("mac") == mac(payload, "device")) { "device signal MAC" }
                val m = JSONObject(payload)
                when (m.getString("type")) {
                    "hello" -> {
                        media = Peer(secret, "orange-p2p-au-v1|$session|$generation|$controller")
                        send("reply", media!!.reply(m))
                        if (m.optInt("fileV2") != 2) offer()
                    }
                    "file_hello" -> {
                        files = Peer(secret, "orange-p2p-file-v2|$session|$generation|$controller")
                        send("file_reply", files!!.reply(m))
                        offer()
                    }
                    "state" -> m.optString("ice").takeIf { it.isNotEmpty() }?.let { print("computer: phone ICE $it") }
                }
            } catch (e: Exception) {
                print("computer: rtc signal refused: ${e.message}")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = print("relay: rtc signalling closed")

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = print("relay: rtc signalling ended")
    }

    /**
     * The offer is fixed SDP text with no ICE credentials and no DTLS fingerprint, both of which a
     * browser's WebRTC offer carries. Any answer the phone sends matches no branch of onMessage
     * and is ignored.
     */
    private fun offer() {
        send("offer", JSONObject().put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:actpass\r\n" +
            "a=sctp-port:5000\r\na=max-message-size:262144\r\n"))
        // The only candidate is a TCP port on loopback where a plain ServerSocket listens. A
        // WebRTC peer would run ICE, DTLS and SCTP over it, but here both ends speak only the
        // framed socket wire.
        send("candidate", JSONObject().put("candidate", "candidate:1 1 tcp 2122260223 127.0.0.1 ${listening.localPort} typ host")
            .put("sdpMid", "0").put("sdpMLineIndex", 0))
        Thread({ accept() }, "browser-p2p").start()
    }

    private fun frame(type: Int, channel: Int, bytes: ByteArray) = synchronized(computer) {
        runCatching { output!!.run { writeByte(type); writeByte(channel); writeInt(bytes.size); write(bytes); flush() } }.isSuccess
    }

    private fun accept() {
        try {
            val connected = listening.accept()
            synchronized(computer) { socket = connected; output = DataOutputStream(connected.getOutputStream().buffered()) }
            // Each channel is announced by a type-0 frame carrying its label, with ids fixed at 0
            // and 1. WebRTC instead opens data channels over SCTP with its own open handshake.
            frame(0, 0, "orange-video-v1".toByteArray())
            frame(0, 1, "file-dc".toByteArray())
            frame(1, 1, files?.seal(3, JSONObject().put("type", "file_channel_ready").toString().toByteArray()) ?: return)
            print("computer: p2p connected")
            val input = DataInputStream(connected.getInputStream().buffered())
            while (true) {
                val type = input.readUnsignedByte()
                val channel = input.readUnsignedByte()
                val bytes = ByteArray(input.readInt()).also(input::readFully)
                if (type == 3) print("computer: phone closed p2p channel $channel")
                if (type != 1) continue
                synchronized(computer) { if (channel == 0) fragment(bytes) else file(bytes) }
            }
        } catch (_: Exception) {
        }
        synchronized(computer) { fileReady = false }
        print("computer: p2p ended")
    }

    private fun file(bytes: ByteArray) {
        val (kind, plain) = files!!.open(bytes)
        if (kind == 2 && JSONObject(String(plain)).optString("type") == "file_channel_ready") {
            fileReady = true
            print("computer: p2p file channel ready")
        } else computer.received(kind, plain, "p2p")
    }

    /** Checks a fragment's MAC, collects its frame, and opens the AU once it is whole. */
    private fun fragment(wire: ByteArray) {
        val packet = wire.copyOfRange(0, wire.size - 32)
        if (!java.security.MessageDigest.isEqual(media!!.fragmentMac(packet), wire.copyOfRange(wire.size - 32, wire.size))) {
            return print("computer: video fragment MAC refused")
        }
        val header = ByteBuffer.wrap(packet, 20, 44)
        val frameId = header.long
        header.short
        val count = header.short.toInt()
        val offset = header.int
        val total = header.int
        val length = header.int
        val data = fragments.getOrPut(frameId) { ByteArrayOutputStream() }
        if (offset != data.size()) return print("computer: video fragment out of order")
        data.write(packet, 64, length)
        if (data.size() == total) computer.received(1, media!!.open(fragments.remove(frameId)!!.toByteArray()).second, "p2p", frameId, count)
    }

    fun sendFile(kind: Int, data: ByteArray) = fileReady && frame(1, 1, files!!.seal(kind, data))

    fun close() {
        timer.shutdownNow()
        runCatching { socket?.close() }
        runCatching { listening.close() }
        signal?.close(1000, null)
    }
}
