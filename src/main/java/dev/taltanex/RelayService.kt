package dev.taltanex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * The session: the relay socket, the pairing, and the transfers and RTC route joined to them.
 * Every piece of session state is touched on h only; OkHttp callbacks and the activities post to
 * it.
 */
class RelayService : Service() {
    companion object {
        @Volatile var instance: RelayService? = null
            private set
    }

    private val thread = HandlerThread("relay-session").apply { start() }
    private val h = Handler(thread.looper)
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null
    private var session: SecureSession? = null
    private var paired = false
    private var config = JSONObject()
    private var rtc: RtcDataTransport? = null
    /**
     * Which transfer asked for the picker now open ("image", "doc", "fast"); empty when the user
     * opened it.
     */
    @Volatile private var pickOwner = ""
    /**
     * Set by the computer's last file command, so 取消传输 stops the protocol it is using.
     */
    private var legacyDocuments = false
    private lateinit var images: ImageTransfers
    private lateinit var documents: DocumentTransfers
    private lateinit var fast: FastFileTransfers

    /**
     * The relay's own route for video: kind 1 frames on the paired socket.
     */
    private val relayVideo = object : PacketTransport {
        override val ready get() = paired
        override fun sendVideo(plainAu: ByteArray) = send(1, plainAu)
        override fun close() { socket?.close(1000, null) }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val json = { m: JSONObject -> m.toString().toByteArray() }
        images = ImageTransfers(this, h, { send(2, json(it)) }, { send(5, it) }, { paired })
        documents = DocumentTransfers(this, h, { send(2, json(it)) }, { send(5, it) }, { paired })
        fast = FastFileTransfers(
            this, h,
            { m, route -> if (route == "p2p") rtc?.sendFile(2, json(m)) == true else send(2, json(m)) },
            { p, route -> if (route == "p2p") rtc?.sendFile(5, p) == true else send(5, p) },
            { paired && config.optJSONObject("capabilities")?.optBoolean("fileTransfer") == true },
            { rtc },
            { n -> socket?.let { it.queueSize() + n <= config.optInt("fileWindowBytes", 128 * 1024) } == true }
        )
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, notification())
        h.post { connect() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        h.post {
            disconnect()
            images.destroy(); documents.destroy(); fast.destroy()
            status(SessionState.DISCONNECTED, "已停止协助")
            thread.quitSafely()
        }
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("relay", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val pick = PendingIntent.getActivity(this, 0, Intent(this, ImagePickerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "relay").setSmallIcon(R.drawable.ic_taltanex)
            .setContentTitle(getString(R.string.app_name)).setContentText("正在协助").setOngoing(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_taltanex), "选择图片", pick).build())
            .build()
    }

    private fun send(kind: Int, data: ByteArray): Boolean {
        val secure = session?.takeIf { paired } ?: return false
        return socket?.send(secure.seal(kind, data).toByteString()) == true
    }

    private fun status(state: SessionState, detail: String) {
        SessionInfo.state = state
        SessionInfo.detail = detail
    }

    private fun connect() {
        disconnect()
        try {
            val secure = SecureSession(SessionInfo.secret)
            val url = SessionInfo.url.trim().trimEnd('/').replaceFirst("https://", "wss://") + "/api/v2/relay/device?fileProtocol=2"
            val request = Request.Builder().url(url).header("Authorization", "Bearer ${SessionInfo.token}").build()
            session = secure
            status(SessionState.CONNECTING, "正在连接云端中继")
            socket = http.newWebSocket(request, Listener())
        } catch (e: Exception) {
            status(SessionState.ERROR, "中继地址或配对密钥无效")
        }
    }

    /**
     * Ends the relay session and everything riding on it; the service itself stays.
     */
    private fun disconnect() {
        images.reset(); documents.reset(); fast.reset()
        rtc?.close(); rtc = null
        relayVideo.close()
        socket = null; session = null; paired = false
        config = JSONObject()
    }

    private inner class Listener : WebSocketListener() {
        private fun on(s: WebSocket, block: () -> Unit) {
            h.post {
                // A callback from a socket that was since replaced or closed is dropped.
                if (s != socket) return@post
                try { block() } catch (e: Exception) { ended(SessionState.ERROR, "会话出错：${e.message ?: e.javaClass.simpleName}") }
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = on(webSocket) {
            val secure = session!!
            webSocket.send(JSONObject().put("type", "hello").put("pub", secure.pub).put("nonce", secure.nonce)
                .put("helloMac", secure.helloMac()).toString())
            status(SessionState.CONNECTING, "已连接中继，等待电脑配对")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = on(webSocket) { control(JSONObject(text)) }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = on(webSocket) {
            val (kind, plain) = session!!.open(bytes.toByteArray())
            if (kind == 3) command(JSONObject(String(plain)))
            else if (FastFileTransfers.owns(plain)) fast.chunk(plain)
            else if (documents.owns(plain)) documents.chunk(plain)
            else images.chunk(plain)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
            on(webSocket) { ended(SessionState.DISCONNECTED, "中继已断开 $code $reason".trim()) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = on(webSocket) {
            ended(SessionState.ERROR, if (response?.code == 401) "令牌被拒绝（HTTP 401）" else "中继连接失败：${t.message ?: response?.code}")
        }
    }

    private fun ended(state: SessionState, reason: String) {
        disconnect()
        status(state, reason)
    }

    /**
     * Text from the relay: its config, and the computer's pairing reply.
     */
    private fun control(m: JSONObject) {
        when (m.optString("type")) {
            "config" -> {
                if (m.optString("sessionId") == config.optString("sessionId", null)) {
                    config.put("capabilities", m.optJSONObject("capabilities"))
                    fast.checkPermission()
                    return
                }
                // RtcDataTransport estimates the server clock from serverTimeMs and this.
                config = m.put("clockStartedElapsed", SystemClock.elapsedRealtime())
                val window = m.optInt("fileWindowBytes", 128 * 1024)
                fast.configure(m.optString("sessionId"), window, m.optLong("maxDocumentBytes", 100L shl 20),
                    m.optInt("fileP2pWindowBytes", window), m.optBoolean("fileStreamHash"))
            }
            "reply" -> {
                session!!.finish(m.getString("pub"), m.getString("nonce"), m.getString("replyMac"))
                paired = true
                status(SessionState.CONNECTED, "已与电脑配对，正在协助")
            }
        }
    }

    /**
     * Kind 3 control messages from the computer.
     */
    private fun command(m: JSONObject) {
        val type = m.optString("type")
        when {
            type == "file_v2" -> {
                legacyDocuments = false
                if (m.optString("op") == "pick") pickOwner = "fast"
                fast.command(m)
            }
            type.startsWith("doc_") -> {
                legacyDocuments = true
                if (type == "doc_pick") pickOwner = "doc"
                documents.command(m)
            }
            type.startsWith("file_") -> {
                if (type == "file_pick") pickOwner = "image"
                images.command(m)
            }
            type == "rtc" -> startRtc(m)
        }
    }

    private fun startRtc(m: JSONObject) {
        rtc?.close()
        var transport: RtcDataTransport? = null
        transport = RtcDataTransport(this, h, http, SessionInfo.url.trim().trimEnd('/'), SessionInfo.token,
            config.optString("deviceId"), SessionInfo.secret, config, m.optString("attempt"), m.optLong("attemptSeq"),
            m.optString("pair")) { reason ->
            // The relay stays; only this route is dropped.
            if (rtc === transport) rtc = null
            SessionInfo.detail = "P2P 已断开（$reason），继续使用云中继"
        }
        transport.onFileMessage = { kind, plain ->
            if (kind == 3) fast.command(JSONObject(String(plain)), "p2p") else fast.chunk(plain, "p2p")
        }
        transport.onFileLost = { fast.routeLost() }
        transport.onFileDrain = { fast.pump() }
        rtc = transport
        transport.start()
    }

    /**
     * The screen encoder's entry: each access unit goes over p2p while that route is ready,
     * else over the relay.
     */
    fun video(au: ByteArray) = h.post {
        val route: PacketTransport = rtc?.takeIf { it.ready } ?: relayVideo
        if (route.sendVideo(au)) {
            SessionInfo.bytes += au.size
            SessionInfo.state = SessionState.STREAMING
        } else {
            SessionInfo.dropped++
        }
    }

    /**
     * The transfer a picker's result goes to: the one that asked for it, else file v2 when the
     * relay enabled it, else the legacy transfer of the picker's kind.
     */
    private fun pickTarget(image: Boolean) = pickOwner.ifEmpty { if (fast.enabled) "fast" else if (image) "image" else "doc" }

    fun pickGeneration(image: Boolean) = when (pickTarget(image)) {
        "fast" -> fast.generation()
        "image" -> images.generation()
        else -> documents.generation()
    }

    fun picked(uri: Uri?, image: Boolean, generation: Int) = h.post {
        val target = pickTarget(image)
        pickOwner = ""
        when {
            uri == null -> when (target) {
                "fast" -> fast.pickerCancelled()
                "image" -> images.pickerCancelled()
                else -> documents.pickerCancelled()
            }
            target == "fast" -> fast.selected(uri, if (image) "image" else "document", generation)
            target == "image" -> if (generation == images.generation()) images.selected(uri)
            else -> documents.selected(uri, generation)
        }
    }

    /**
     * The phone user's 取消传输.
     */
    fun cancelTransfer() = h.post { if (legacyDocuments) documents.cancel() else fast.cancel() }
}
