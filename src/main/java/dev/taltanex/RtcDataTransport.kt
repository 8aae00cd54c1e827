/*
 * Runs one device-side peer attempt. A signed WebSocket first delivers a grant; the transport then
 * sends hello values for a video session, and optionally a file session, answers the browser's
 * offer and trickles ICE candidates. Every WebSocket, SDP, peer and data-channel callback is
 * re-posted to the handler, where closed and stale-socket checks drop late events. sendVideo
 * splits each sealed access unit into MAC'd fragments. File messages pass a token bucket that
 * yields to video congestion. Protocol violations, timeouts and channel loss all go through
 * fallback, which closes everything once and reports the reason to routeLost.
 */
package dev.taltanex

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Signed WebSocket signaling plus two WebRTC data channels: orange-video-v1
// carries outgoing video fragments and file-dc carries file messages.  Both
// stay usable only until the grant lease ends.  State is confined to the
// handler thread; only the file receive counter is touched from WebRTC threads.
class RtcDataTransport(
    private val context: Context,
    private val h: Handler,
    private val http: OkHttpClient,
    private val server: String,
    private val token: String,
    private val deviceId: String,
    private val secretHex: String,
    private val config: JSONObject,
    private val attemptId: String = "",
    private val attemptSequence: Long = 0,
    private val controlPair: String = "",
    private val routeLost: (String) -> Unit
) : PacketTransport {

    companion object {
        /**
         * Process-wide flag so PeerConnectionFactory.initialize runs at most once, however many
         * transports are created; init is synchronized to guard it.
         */
        private var initialized = false

        @Synchronized
        private fun init(context: Context) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .createInitializationOptions()
                )
                initialized = true
            }
        }

        // Upper bound for queued video bytes, including per-fragment overhead.
        const val VIDEO_BUFFERED_AMOUNT_HIGH = 256 * 1024

        // How long new file traffic is held back after a video frame was
        // dropped because the video channel was backed up.
        private const val VIDEO_CONGESTED_BACKOFF_MS = 1000L
        /**
         * Largest sealed access unit: sendVideo accepts plain sizes up to MAX_AU - 26, which with
         * the 26 sealing bytes is exactly MAX_AU.
         */
        private const val MAX_AU = 2 * 1024 * 1024
        // Fragment header size and fragment MAC size.
        private const val HEADER = 64
        private const val TAG = 32
    }

    /**
     * Signaling HMAC key bytes; close wipes them, while the SecureSession instances are built from
     * secretHex itself.
     */
    private val auth = secretHex.unhex()
    /**
     * sid, generation and controller stay empty until the first grant and are fixed after it; they
     * are bound into every signal MAC and both session domains.
     */
    private var sid = ""
    private var generation = ""
    private var controller = ""
    /**
     * Outgoing counter, incremented before each send so the first seq is 1; signalRx keeps the
     * highest browser seq accepted.
     */
    private var signalTx = 0L
    private var signalRx = 0L
    // Set by each grant; the tick treats its expiry as a route loss and
    // closes every RTC resource.
    private var leaseDeadline = 0L
    /**
     * Deadline for becoming ready, counted from construction: timeoutMs defaults to 15 s and is
     * clamped to 5–60 s, so 120000 becomes 60000 and 1000 becomes 5000.
     */
    private var connectDeadline = SystemClock.elapsedRealtime() +
        config.optLong("timeoutMs", 15_000L).coerceIn(5_000L, 60_000L)
    /**
     * Video session, created on the first grant and usable for sealing once the browser's reply
     * finishes it.
     */
    private var media: SecureSession? = null
    private var fileMedia: SecureSession? = null
    private var candidateRx = 0
    private var frameId = 0L
    /**
     * Candidates that arrive before the remote description is set; flushed in arrival order once
     * setRemoteDescription succeeds.
     */
    private val candidates = ArrayList<IceCandidate>()
    private var remoteSet = false
    private var closed = false
    /**
     * The last size starts at 0×0, so the first frame with any non-zero size must be a key frame.
     */
    private var lastWidth: Short = 0
    private var lastHeight: Short = 0
    private var formatEpoch = 0

    // Last video-congestion state relayed to the browser; sent only when it
    // changes.
    private var fileCongested = false
    /**
     * While now is before this time, videoBusy reports congestion; sendVideo sets it when it drops
     * a frame for lack of buffer space.
     */
    private var videoCongestedUntil = 0L
    /**
     * Re-read from every grant, so a later grant without fileTransfer revokes file use and calls
     * onFileLost.
     */
    private var fileAllowed = false
    /**
     * Set when the browser's sealed file_channel_ready arrives; fileReady needs it on top of
     * fileCryptoReady.
     */
    private var fileHandshake = false

    // Owner callbacks for the file channel, invoked on the handler thread.
    var onFileMessage: (kind: Int, plain: ByteArray) -> Unit = { _, _ -> }
    var onFileLost: () -> Unit = {}
    var onFileDrain: () -> Unit = {}
    /**
     * Bytes received on the file channel and not yet processed. It is raised on the WebRTC thread
     * in onMessage and lowered on the handler, hence atomic.
     */
    val filePending = AtomicInteger()
    /**
     * Largest plain file payload. Only limitMessageSize changes it, and only downward; below 1024
     * the file path never becomes ready.
     */
    var filePayloadLimit = 16_384
        private set
    /**
     * Encrypted bytes per video fragment; like filePayloadLimit, it is only lowered from the SDP
     * size limit.
     */
    private var fragmentBytes = 12_288
    /**
     * Refill rate for bulk file data: default 2 MiB/s, clamped to 32 KiB–8 MiB/s, then adjusted by
     * fileFeedback.
     */
    private var fileRate = config.optInt("fileRateBytesPerSecond", 2*1024*1024).coerceIn(32*1024, 8*1024*1024)
    /**
     * Bucket level in bytes, starting at 256 KiB; fileWritable refills it and sendFile spends it
     * for kind 5.
     */
    private var fileTokens = 256.0*1024
    private var fileTokenAt = SystemClock.elapsedRealtime()

    /**
     * Slow halves the rate with a 32 KiB floor (2 MiB/s becomes 1 MiB/s). Otherwise it grows by
     * the larger of 64 KiB and rate/16, so 2,097,152 becomes 2,228,224, capped by
     * fileMaxRateBytesPerSecond (default 64 MiB, clamped to 32 KiB–128 MiB).
     */
    fun fileFeedback(slow: Boolean) {
        fileRate = if (slow) max(32*1024, fileRate/2)
            else min(config.optInt("fileMaxRateBytesPerSecond", 64*1024*1024).coerceIn(32*1024, 128*1024*1024), fileRate + max(65_536, fileRate/16))
    }
    /**
     * True once the file session is ready and the file channel is open, even before the browser's
     * ready marker; incoming file messages are opened from this point.
     */
    val fileCryptoReady get() = ready && fileAllowed &&
        fileChannel?.state() == DataChannel.State.OPEN && fileMedia?.ready == true &&
        filePayloadLimit >= 1024
    /**
     * Flow window for file data: fileP2pWindowBytes, else fileWindowBytes, else 128 KiB, clamped
     * to 128 KiB–4 MiB; it also caps the token bucket.
     */
    val fileBufferLimit get() = config.optInt("fileP2pWindowBytes", config.optInt("fileWindowBytes", 128*1024))
        .coerceIn(128*1024, 4*1024*1024)
    val fileReady get() = fileCryptoReady && fileHandshake

    // Retried from the tick and on channel state changes until the file
    // channel has accepted it once.
    private fun fileHello() {
        // Sealed as kind 2, while the browser's marker is recognised as kind 3 in attachFile;
        // fileHelloSent turns true only when send accepts the buffer, so a refused send is
        // retried.
        if (!fileCryptoReady || fileHelloSent) return
        val bytes = fileMedia!!.seal(2,
            JSONObject().put("type","file_channel_ready").toString().toByteArray())
        fileHelloSent = fileChannel!!.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))
    }
    private var fileHelloSent = false
    /**
     * Refills by elapsed ms × rate / 1000, capped at the smaller of 1 MiB and fileBufferLimit, but
     * spends nothing; e.g. 50 ms at 2 MiB/s adds about 104,858 bytes. The channel's buffered
     * amount plus bytes must also fit the window.
     */
    fun fileWritable(bytes: Int): Boolean {
        if (!fileReady || videoBusy()) return false
        val now = SystemClock.elapsedRealtime()
        fileTokens = minOf(1024*1024.0, fileBufferLimit.toDouble(),
            fileTokens + (now-fileTokenAt) * fileRate / 1000.0)
        fileTokenAt = now
        return fileTokens >= bytes &&
            (fileChannel?.bufferedAmount() ?: Long.MAX_VALUE) + bytes <= fileBufferLimit
    }
    /**
     * Suggested retry delay: the time to refill to 16 KiB at the current rate, clamped to 1–10 ms.
     * An empty bucket at 2 MiB/s gives 7 ms; at 32 KiB/s the 500 ms result becomes 10.
     */
    fun fileWaitMs(): Long {
        val need = maxOf(0.0, 16_384.0 - fileTokens)
        return (need * 1000 / fileRate).toLong().coerceIn(1, 10)
    }
    // Video has priority: file traffic waits while the video channel is
    // backed up or was recently congested.
    private fun videoBusy() = (channel?.bufferedAmount() ?: 0L) > 32*1024 ||
        SystemClock.elapsedRealtime() < videoCongestedUntil
    /**
     * Only kind 5 is paced by the bucket and by video priority; other kinds just need fileReady
     * and at most fileBufferLimit + 16 KiB buffered. Tokens are spent by the sealed size, and only
     * after send accepts the buffer.
     */
    fun sendFile(kind: Int, plain: ByteArray): Boolean {
        if (!fileReady || kind == 5 &&
            !fileWritable(plain.size + 26)) return false
        val channel = fileChannel ?: return false
        if (channel.bufferedAmount() + plain.size + 26 >
            fileBufferLimit + 16_384) return false
        val message = fileMedia!!.seal(kind, plain)
        if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(message), true))) return false
        if (kind == 5) fileTokens -= message.size
        return true
    }

    /**
     * Turns false by itself once the lease runs out, even before the tick closes the transport.
     */
    override val ready: Boolean
        get() = !closed &&
                channel?.state() == DataChannel.State.OPEN &&
                (media?.ready == true) &&
                SystemClock.elapsedRealtime() < leaseDeadline

    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var channel: DataChannel? = null
    private var fileChannel: DataChannel? = null
    private var signal: WebSocket? = null
    /**
     * Runs once a second on the handler from start until close removes it, enforcing both
     * deadlines, retrying the file hello and relaying congestion changes.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (closed) return
            val now = SystemClock.elapsedRealtime()
            // An expired lease ends the attempt at once; before any lease, the attempt fails only
            // if it is still not ready at connectDeadline.
            if (leaseDeadline > 0 && now >= leaseDeadline || !ready && now >= connectDeadline) {
                fallback("RTC 授权/连接超时")
                return
            }
            runCatching { fileHello() }
            val congested = videoBusy()
            if (congested != fileCongested) {
                fileCongested = congested
                // A failed send is swallowed here so a full signaling queue does not stop the
                // tick.
                runCatching { sendSignal("state", JSONObject().put("fileCongested", congested)) }
            }
            h.postDelayed(this, 1_000)
        }
    }

    fun start() {
        val path = server.replaceFirst("https://", "wss://") + "/api/v2/rtc/device?fileProtocol=2&attempt=$attemptId&attemptSeq=$attemptSequence&pair=$controlPair"
        signal = http.newWebSocket(Request.Builder().url(path)
            .header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
            override fun onMessage(s: WebSocket, text: String) {
                // Each listener callback hops to the handler, where s != signal drops events from
                // a socket this transport no longer holds; any exception while handling a message
                // ends the attempt.
                h.post {
                    if (closed || s != signal) return@post
                    try {
                        receive(JSONObject(text))
                    } catch (e: Exception) {
                        fallback("RTC 信令处理失败：${e.message?.take(80) ?: e.javaClass.simpleName}")
                    }
                }
            }
            override fun onFailure(s: WebSocket, t: Throwable, r: Response?) {
                h.post { if (!closed && s == signal) fallback("RTC 信令不可用 HTTP ${r?.code ?: 0}") }
            }
            override fun onClosed(s: WebSocket, code: Int, reason: String) {
                h.post { if (!closed && s == signal) fallback("RTC 信令已断开") }
            }
            override fun onClosing(s: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with the same code and reason before falling back.
                s.close(code, reason); h.post { if (!closed && s == signal) fallback("RTC 信令已断开") }
            }
        })
        h.postDelayed(tick, 1_000)
    }

    /**
     * The MAC covers the session identity and a role, so a device-signed payload does not verify
     * as a browser payload; before the first grant the identity fields are empty.
     */
    private fun signature(payload: String, role: String = "device"): String {
        val bytes = "orange-signal-v1|$sid|$generation|$controller|$role|$payload".toByteArray()
        return SecureSession.hmac(auth, bytes).hex()
    }
    /**
     * Writes the envelope fields into body itself, then signs its JSON text. Throws
     * IllegalStateException when 256 KiB or more is queued or send is refused; callers either fall
     * back or ignore it.
     */
    private fun sendSignal(type: String, body: JSONObject = JSONObject()) {
        if (closed) return
        signalTx++
        body.put("type", type).put("session", sid).put("generation", generation).put("seq", signalTx)
        check((signal?.queueSize() ?: 0L) < 256 * 1024)
        val envelope = JSONObject().put("payload", body.toString()).put("mac", signature(body.toString()))
        check(signal?.send(envelope.toString()) == true)
    }

    private fun receive(message: JSONObject) {
        // A grant is the only message accepted without a MAC; it must name this device and this
        // attempt.
        if (message.optString("type") == "grant") {
            require(message.getString("deviceId") == deviceId &&
                message.optString("attempt") == attemptId)
            val ttl = message.getLong("ttlMs")
            require(ttl in 1..60_000)
            val now = SystemClock.elapsedRealtime()
            // Estimates server time from the value recorded at clockStartedElapsed. E.g.
            // serverTimeMs 1,000,000, clockStartedElapsed 500 and now 2,500 give 1,002,000; with
            // expiresAtMs 1,030,000 and ttlMs 20,000, the lease is the smaller 20,000 ms.
            val deviceNow = config.getLong("serverTimeMs") + now - config.getLong("clockStartedElapsed")
            val remaining = minOf(ttl, message.getLong("expiresAtMs") - deviceNow)
            require(remaining > 0)
            val nextSession = message.getString("sessionId")
            // Exactly 32 lowercase hex digits, i.e. the 16 bytes the fragment header reserves for
            // the session.
            require(Regex("[a-f0-9]{32}").matches(nextSession))
            fileAllowed = message.optJSONObject("capabilities")?.optBoolean("fileTransfer") == true
            if (!fileAllowed) onFileLost()
            if (sid.isNotEmpty()) {
                // A repeated grant only extends the lease of the open session;
                // session identity must not change within the attempt.
                require(nextSession == sid && message.getString("generation") == generation &&
                    message.getString("controllerId") == controller)
                leaseDeadline = SystemClock.elapsedRealtime() + remaining
                return
            }
            sid = nextSession
            generation = message.getString("generation")
            controller = message.getString("controllerId")
            leaseDeadline = SystemClock.elapsedRealtime() + remaining
            media = SecureSession(secretHex, domain = "orange-p2p-au-v1|$sid|$generation|$controller")
            // fileV2 is 2 only when the grant allows files; the file session's hello then follows
            // as a separate signal.
            sendSignal("hello", JSONObject().put("pub", media!!.pub).put("nonce", media!!.nonce)
                .put("helloMac", media!!.helloMac()).put("fileV2", if (fileAllowed) 2 else 0))
            if (fileAllowed) {
                // A separate session context keeps file traffic keyed apart
                // from the video stream.
                fileMedia = SecureSession(secretHex, domain = "orange-p2p-file-v2|$sid|$generation|$controller")
                sendSignal("file_hello", JSONObject().put("pub", fileMedia!!.pub)
                    .put("nonce", fileMedia!!.nonce).put("helloMac", fileMedia!!.helloMac()))
            }
            return
        }
        // Every other message needs an established grant and a browser-role MAC, compared in
        // constant time by MessageDigest.isEqual.
        require(sid.isNotEmpty())
        val payload = message.getString("payload")
        require(payload.length <= 80 * 1024)
        require(MessageDigest.isEqual(signature(payload, "browser").unhex(), message.getString("mac").unhex()))
        val body = JSONObject(payload)
        require(body.getString("session") == sid && body.getString("generation") == generation)
        val seq = body.getLong("seq")
        // Gaps are allowed, but repeated or older seq values throw and end the attempt.
        require(seq > signalRx && seq > 0)
        signalRx = seq
        when (body.getString("type")) {
            "state" -> Unit
            "offer" -> {
                // The browser's reply must have finished the video session first, and since pc
                // must still be null, only one offer is accepted per transport.
                require(media?.ready == true && pc == null)
                val sdp = body.getString("sdp")
                // Only a relay-free offer with a data channel and no audio or
                // video media sections is accepted.
                require(sdp.length <= 64 * 1024 && !sdp.contains(" typ relay") && sdp.contains("m=application ") && !Regex("(?m)^m=(audio|video) ").containsMatchIn(sdp))
                // Limits are lowered from the offer before the peer exists, then again from the
                // generated answer.
                limitMessageSize(sdp)
                createPeer()
                // After the remote description is set, queued candidates are added, then the
                // answer is created, set locally and sent; observer posts each step back to the
                // handler.
                pc!!.setRemoteDescription(observer(onSet = {
                    remoteSet = true
                    candidates.forEach { pc?.addIceCandidate(it) }
                    candidates.clear()
                    pc!!.createAnswer(observer(onCreate = { answer ->
                        limitMessageSize(answer.description)
                        pc!!.setLocalDescription(observer(onSet = {
                            sendSignal("answer", JSONObject().put("sdp", answer.description))
                        }), answer)
                    }), MediaConstraints())
                }), SessionDescription(SessionDescription.Type.OFFER, sdp))
            }
            "candidate" -> {
                // The counter rises before the check, so the 129th candidate throws.
                candidateRx++
                require(candidateRx <= 128)
                val line = body.getString("candidate")
                require(line.length <= 8 * 1024 && !line.contains(" typ relay"))
                val candidate = IceCandidate(body.optString("sdpMid"),
                    body.optInt("sdpMLineIndex"), line)
                if (remoteSet) pc?.addIceCandidate(candidate) else candidates.add(candidate)
            }
            "reply" -> media!!.finish(body.getString("pub"), body.getString("nonce"),
                body.getString("replyMac"))
            "file_reply" -> { require(fileAllowed); fileMedia!!.finish(
                body.getString("pub"), body.getString("nonce"), body.getString("replyMac")); fileHello() }
            "fallback" -> fallback("电脑已退回云端中继")
            else -> throw IllegalArgumentException("RTC signal type")
        }
    }

    /**
     * Reads a=max-message-size, defaulting to 65,536, and only lowers limits: file payloads keep
     * 114 bytes of margin, fragments keep HEADER + TAG. With 8,192 they become 8,078 and 8,096;
     * with 600 fragments would be 504 and the require fails; 0 changes nothing.
     */
    private fun limitMessageSize(sdp: String) {
        val limit = Regex("(?m)^a=max-message-size:(\\d+)").find(sdp)
            ?.groupValues?.get(1)?.toLongOrNull() ?: 65_536L
        if (limit > 0) filePayloadLimit = minOf(filePayloadLimit.toLong(), limit - 114).toInt()
        if (limit > 0) fragmentBytes = minOf(fragmentBytes.toLong(), limit - HEADER - TAG).toInt()
        require(fragmentBytes >= 512)
    }

    /**
     * Every SDP result runs on the handler after a closed check; any exception or failure callback
     * ends the attempt.
     */
    private fun observer(onSet: () -> Unit = {}, onCreate: (SessionDescription) -> Unit = {}): SdpObserver = object : SdpObserver {
        override fun onCreateSuccess(s: SessionDescription) {
            h.post { if (!closed) try { onCreate(s) } catch (e: Exception) { fallback("RTC SDP 失败") } }
        }
        override fun onSetSuccess() {
            h.post { if (!closed) try { onSet() } catch (e: Exception) { fallback("RTC SDP 失败") } }
        }
        override fun onCreateFailure(message: String) {
            h.post { if (!closed) fallback("RTC SDP 创建失败") }
        }
        override fun onSetFailure(message: String) {
            h.post { if (!closed) fallback("RTC SDP 设置失败") }
        }
    }

    /**
     * Builds a fresh factory and peer for the one accepted offer; the process-wide initialization
     * still happens at most once.
     */
    private fun createPeer() {
        init(context)
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // Only stun: URLs are used, at most eight; no TURN servers.
        val urls = config.optJSONArray("stunUrls")
        val iceServers = buildList {
            // Entries not starting with stun: are skipped but still use one of the first eight
            // slots.
            repeat(min(urls?.length() ?: 0, 8)) { index ->
                val value = urls!!.getString(index)
                if (value.startsWith("stun:")) add(PeerConnection.IceServer.builder(value).createIceServer())
            }
        }
        val configuration = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        pc = factory!!.createPeerConnection(configuration, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                h.post {
                    if (closed) return@post
                    try {
                        sendSignal("candidate", JSONObject().put("candidate", c.sdp)
                            .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
                    } catch (e: Exception) {
                        fallback("RTC 候选发送失败")
                    }
                }
            }
            // file-dc goes to attachFile; only one orange-video-v1 channel is accepted, and a
            // second one or any other label ends the attempt.
            override fun onDataChannel(dc: DataChannel) {
                h.post {
                    if (closed) { dc.close(); dc.dispose(); return@post }
                    if (dc.label() == "file-dc") { attachFile(dc); return@post }
                    if (channel != null || dc.label() != "orange-video-v1") {
                        dc.close(); dc.dispose(); fallback("RTC 通道不匹配"); return@post
                    }
                    channel = dc
                    dc.registerObserver(object : DataChannel.Observer {
                        override fun onBufferedAmountChange(previous: Long) = Unit
                        override fun onStateChange() {
                            h.post {
                                if (closed) return@post
                                if (dc.state() == DataChannel.State.CLOSED ||
                                    dc.state() == DataChannel.State.CLOSING) fallback("RTC 视频通道断开")
                            }
                        }
                        // This side only sends on the video channel, so any incoming message ends
                        // the attempt.
                        override fun onMessage(buffer: DataChannel.Buffer) {
                            h.post {
                                if (!closed) fallback("RTC 视频通道只允许下行")
                            }
                        }
                    })
                }
            }
            // Each ICE state is reported to the browser; FAILED, DISCONNECTED or CLOSED ends the
            // attempt without waiting for recovery.
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                h.post {
                    if (closed) return@post
                    try {
                        sendSignal("state", JSONObject().put("ice", s.name))
                    } catch (e: Exception) {
                        fallback("RTC 状态发送失败")
                    }
                    if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.DISCONNECTED || s == PeerConnection.IceConnectionState.CLOSED) fallback("RTC 网络已断开")
                }
            }
            override fun onAddStream(s: MediaStream) = Unit
            override fun onAddTrack(r: RtpReceiver, ms: Array<out MediaStream>) = Unit
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) = Unit
            override fun onIceConnectionReceivingChange(r: Boolean) = Unit
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) = Unit
            override fun onRemoveStream(s: MediaStream) = Unit
            override fun onRenegotiationNeeded() = Unit
            override fun onSignalingChange(s: PeerConnection.SignalingState) = Unit
        }) ?: error("RTC factory")
    }

    fun matches(session: String) = ready && sid == session

    /**
     * Returns false with no side effects while not ready, and on congestion only sets the backoff;
     * every other failure closes the transport through fallback.
     */
    override fun sendVideo(plainAu: ByteArray): Boolean {
        if (!ready) return false
        try {
            // Keeps the sealed size at most MAX_AU and leaves room for the 13-byte header read
            // below.
            require(plainAu.size in 22..<MAX_AU - 25)
            val channel = channel!!
            val sealedSize = plainAu.size + 26
            // Ceiling division. A 30,000-byte unit seals to 30,026 bytes: 3 fragments of up to
            // 12,288 bytes plus 288 bytes overhead, 30,314 in all. With 240,000 bytes already
            // buffered, the sum passes 262,144, so the frame is dropped.
            val expectedCount = (sealedSize + fragmentBytes - 1) / fragmentBytes
            // Every fragment adds its own header and MAC.
            val overhead = expectedCount * (HEADER + TAG)
            // A frame that could never fit the budget, or needs more than 256 fragments, ends the
            // attempt instead of being dropped.
            if (expectedCount <= 256 && sealedSize + overhead <= VIDEO_BUFFERED_AMOUNT_HIGH) {
                if (channel.bufferedAmount() + sealedSize + overhead > VIDEO_BUFFERED_AMOUNT_HIGH) {
                    videoCongestedUntil = SystemClock.elapsedRealtime() + VIDEO_CONGESTED_BACKOFF_MS
                    return false
                }
                val encrypted = media!!.seal(1, plainAu)
                // The plain unit starts with frame type, width, height and capture time, which are
                // copied into every fragment header unencrypted.
                val header = ByteBuffer.wrap(plainAu)
                val frameType = header.get()
                val width = header.short
                val height = header.short
                val captureTimeMs = header.long
                // A size change must arrive on a key frame and starts a new
                // format epoch.
                if (width != lastWidth || height != lastHeight) {
                    require(frameType == 1.toByte())
                    lastWidth = width
                    lastHeight = height
                    formatEpoch++
                }
                val id = ++frameId
                // Guards against the counter wrapping.
                require(id > 0)
                repeat(expectedCount) { index ->
                    val offset = index * fragmentBytes
                    val payloadLength = min(fragmentBytes, encrypted.size - offset)
                    // The fields sum to HEADER (64 bytes): magic, 16-byte session, id, index,
                    // count, offset, total, length, capture time, type, three padding bytes,
                    // width, height and epoch. The fragment MAC covers the whole packet and is
                    // appended after it.
                    val packet = ByteBuffer.allocate(HEADER + payloadLength).putInt(0x4F4C5031).put(sid.unhex()).putLong(id)
                        .putShort(index.toShort()).putShort(expectedCount.toShort()).putInt(offset)
                        .putInt(encrypted.size).putInt(payloadLength).putLong(captureTimeMs)
                        .put(frameType).put(byteArrayOf(0, 0, 0)).putShort(width).putShort(height)
                        .putInt(formatEpoch)
                        .put(encrypted, offset, payloadLength).array()
                    val wire = packet + media!!.fragmentMac(packet)
                    // A refused send ends the attempt, even though earlier fragments of this frame
                    // may already be queued.
                    if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(wire), true))) {
                        fallback("RTC 发送缓冲不可用")
                        return false
                    }
                }
                return true
            }
            fallback("RTC 帧超过缓冲预算")
            return false
        } catch (e: Exception) {
            fallback("RTC 视频封装失败")
            return false
        }
    }

    /**
     * Accepts only the first file-dc, and only when files are allowed and the file session exists;
     * any other is closed and disposed. File channel trouble calls onFileLost but leaves the video
     * path running.
     */
    private fun attachFile(dc: DataChannel) {
        if (fileChannel == null && fileAllowed && fileMedia != null) {
            fileChannel = dc
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previous: Long) {
                    h.post { if (fileReady) onFileDrain() }
                }
                override fun onStateChange() {
                    h.post { if (!closed) {
                        runCatching { fileHello() }
                        if (dc.state() != DataChannel.State.OPEN &&
                            dc.state() != DataChannel.State.CONNECTING) onFileLost()
                    } }
                }
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val size = buffer.data.remaining()
                    // Runs on a WebRTC thread: text frames or sizes outside 26–32,768 drop the
                    // file channel.
                    if (!buffer.binary || size !in 26..32_768) { h.post { if (!closed) { runCatching { dc.close() }; onFileLost() } }; return }
                    // Caps unprocessed bytes at max(256 KiB, 2 × window + 64 KiB); the default 128
                    // KiB window gives 327,680 bytes.
                    if (filePending.addAndGet(size) > maxOf(256*1024, fileBufferLimit*2 + 64*1024)) {
                        filePending.addAndGet(-size)
                        h.post { if (!closed) { runCatching { dc.close() }; onFileLost() } }
                        return
                    }
                    // Copied here because the work below runs later on the handler; finally
                    // releases the pending count on every path.
                    val copied = ByteArray(size); buffer.data.get(copied)
                    h.post {
                        try {
                            // Messages arriving before the file session is ready are dropped
                            // without closing anything.
                            if (!fileCryptoReady) return@post
                            val (kind, plain) = fileMedia!!.open(copied)
                            // A kind-3 ready marker completes the handshake; any other message
                            // requires it, and a failed open or check drops the file channel.
                            if (kind == 3 && JSONObject(String(plain)).optString("type") == "file_channel_ready") {
                                fileHandshake = true; onFileDrain()
                            } else { check(fileReady); onFileMessage(kind, plain) }
                        } catch (e: Exception) { if (!closed) { runCatching { dc.close() }; onFileLost() } }
                        finally { filePending.addAndGet(-size) }
                    }
                }
            })
            return
        }
        dc.close()
        dc.dispose()
    }

    /**
     * Closes first, then reports the reason exactly once; later calls do nothing.
     */
    private fun fallback(reason: String) {
        if (closed) return
        close(); routeLost(reason)
    }

    /**
     * Idempotent teardown. It stops the tick, zeroes the lease so ready is false and tells the
     * owner file traffic is lost. It then releases the file channel, the signaling socket, the
     * video channel, the peer and the factory in that order, mostly inside runCatching, and
     * finally wipes the signaling key bytes.
     */
    override fun close() {
        if (closed) return
        closed = true
        h.removeCallbacks(tick)
        leaseDeadline = 0
        onFileLost()
        runCatching { fileChannel?.unregisterObserver(); fileChannel?.close(); fileChannel?.dispose() }
        fileChannel = null
        fileMedia = null
        signal?.cancel()
        signal = null
        runCatching { channel?.unregisterObserver() }
        runCatching { channel?.close() }
        runCatching { channel?.dispose() }
        channel = null
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        pc = null
        runCatching { factory?.dispose() }
        factory = null
        media = null
        candidates.clear()
        auth.fill(0)
    }
}
