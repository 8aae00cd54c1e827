// Stand-in for the cloud relay and the computer's control page, which this project does not
// contain. One WebSocket server on 127.0.0.1 serves the device endpoint (token check, config,
// hello/reply, sealed frames) and the RTC signalling endpoint; behind it the computer speaks every
// file protocol the phone speaks (file_*, doc_*, file_v2 in both directions), saves what it
// receives and reports it with its SHA-256, and opens the phone's video frames.
package dev.taltanex.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** The MIME type a file's name suggests, as the computer's page and the phone's picker give it. */
fun mimeOf(file: File): String = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

class Computer(val token: String, val secret: String, private val folder: File, private val print: (String) -> Unit) {
    private val server = MockWebServer()
    private val random = SecureRandom()
    val sessionId = id()
    private var relay: WebSocket? = null
    private var peer: Peer? = null
    private var granted = true
    var browser: Browser? = null
    /** Everything the phone said, for tests to wait on. */
    val heard = CopyOnWriteArrayList<JSONObject>()
    val saved = CopyOnWriteArrayList<File>()
    val frames = CopyOnWriteArrayList<String>()

    private class Outgoing(val prefix: String, val id: String, val bytes: ByteArray)
    private class Incoming(val prefix: String, val m: JSONObject, val data: ByteArrayOutputStream = ByteArrayOutputStream())
    private val outgoing = HashMap<String, Outgoing>()
    private val incoming = HashMap<String, Incoming>()

    private class V2Out(val m: JSONObject, val bytes: ByteArray, val hash: String, val chunk: Int, val streaming: Boolean,
        var sent: Int = 0, var acked: Int = 0, var window: Int = 0, var index: Int = 0, var ended: Boolean = false)
    private class V2In(val m: JSONObject, val data: ByteArrayOutputStream = ByteArrayOutputStream(), var index: Int = 0)
    private var v2Out: V2Out? = null
    private var v2In: V2In? = null

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun id() = hex(ByteArray(16).also(random::nextBytes))

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.getHeader("Authorization") != "Bearer $token") {
                    print("relay: refused a token (HTTP 401)")
                    return MockResponse().setResponseCode(401)
                }
                return when (request.requestUrl?.encodedPath) {
                    "/api/v2/relay/device" -> MockResponse().withWebSocketUpgrade(device)
                    "/api/v2/rtc/device" -> browser?.let { MockResponse().withWebSocketUpgrade(it.signalling) }
                        ?: MockResponse().setResponseCode(409)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun stop() { browser?.close(); server.shutdown() }

    fun config() = JSONObject().put("type", "config").put("sessionId", sessionId).put("deviceId", "phone-1")
        .put("serverTimeMs", System.currentTimeMillis()).put("capabilities", JSONObject().put("fileTransfer", granted))
        .put("fileWindowBytes", 256 * 1024).put("fileP2pWindowBytes", 1024 * 1024).put("maxDocumentBytes", 100L shl 20)
        .put("fileStreamHash", true).put("timeoutMs", 15_000).put("stunUrls", org.json.JSONArray())

    private val device = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Computer) {
            relay = webSocket
            peer = null
            print("relay: phone connected")
            webSocket.send(config().toString()).let {}
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Computer) {
            val m = JSONObject(text)
            if (m.optString("type") != "hello") return
            try {
                val next = Peer(unhex(secret), "cloud-relay-v1")
                webSocket.send(next.reply(m).put("type", "reply").toString())
                peer = next
                print("computer: paired with the phone")
            } catch (e: Exception) {
                print("computer: pairing refused: ${e.message}")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(this@Computer) {
            try {
                val (kind, plain) = peer!!.open(bytes.toByteArray())
                // A relay frame's id is its sequence number in the frame header.
                received(kind, plain, "wss", bytes.substring(2, 10).asByteBuffer().long)
            } catch (e: Exception) {
                print("computer: frame refused: ${e.message}")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { print("relay: phone left ($code)") }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { print("relay: phone socket ended") }
    }

    /** What a route delivers: kind 1 video, kind 2 state JSON, kind 5 file chunk. */
    @Synchronized
    fun received(kind: Int, plain: ByteArray, route: String, frameId: Long = 0, fragments: Int = 0) {
        when (kind) {
            1 -> frame(route, plain, frameId, fragments)
            2 -> state(JSONObject(String(plain)), route)
            5 -> if (plain.size >= 4 && ByteBuffer.wrap(plain).int == MAGIC) v2Chunk(plain, route) else legacyChunk(plain)
        }
    }

    private fun frame(route: String, au: ByteArray, id: Long, fragments: Int) {
        val buffer = ByteBuffer.wrap(au)
        val type = buffer.get()
        val line = "video $route: frame $id type $type ${buffer.short}x${buffer.short} ${au.size} bytes" +
            if (fragments > 0) " in $fragments fragments" else ""
        frames += line
        print("computer: $line")
    }

    /** Sends one control message (kind 3) or chunk (kind 4) on a route. */
    @Synchronized
    fun send(kind: Int, data: ByteArray, route: String = "wss"): Boolean =
        if (route == "p2p") browser?.sendFile(kind, data) == true
        else peer?.takeIf { it.ready }?.let { relay?.send(it.seal(kind, data).toByteString()) } == true

    fun control(m: JSONObject, route: String = "wss") = send(3, m.toString().toByteArray(), route)

    private fun state(m: JSONObject, route: String) {
        heard += m
        val type = m.optString("type")
        val op = m.optString("op")
        if (!type.endsWith("_ack") && op != "ack" && op != "progress" && op != "preparing") print("phone ($route): $m")
        when {
            type == "file_v2" -> v2(m, route)
            type.endsWith("_ack") -> outgoing[type.substringBefore('_')]?.takeIf { it.id == m.optString("id") }?.let { out ->
                val offset = m.getInt("offset")
                if (offset < out.bytes.size) {
                    val length = minOf(32 * 1024, out.bytes.size - offset)
                    send(4, ByteBuffer.allocate(20 + length).put(unhex(out.id)).putInt(offset).put(out.bytes, offset, length).array())
                }
            }
            type.endsWith("_begin") -> {
                val prefix = type.substringBefore('_')
                incoming[prefix] = Incoming(prefix, m)
                control(JSONObject().put("type", "${prefix}_accept").put("id", m.getString("id")))
                // An empty document sends no chunk; the computer's ack at 0 completes it.
                if (m.getLong("size") == 0L) control(JSONObject().put("type", "${prefix}_ack").put("id", m.getString("id")).put("offset", 0))
            }
            type.endsWith("_done") || type.endsWith("_error") || type.endsWith("_cancelled") -> {
                val prefix = type.substringBefore('_')
                if (type.endsWith("_done") && m.optString("direction") == "download") {
                    incoming[prefix]?.let { save(it.m.getString("name"), it.data.toByteArray(), it.m.getString("sha256")) }
                }
                // A refused request names no transfer, so the one under way goes on.
                if (!type.endsWith("_error") || m.optString("id").isNotEmpty()) { outgoing.remove(prefix); incoming.remove(prefix) }
            }
        }
    }

    private fun legacyChunk(packet: ByteArray) {
        val id = hex(packet.copyOfRange(0, 16))
        val active = incoming.values.firstOrNull { it.m.getString("id") == id } ?: return print("computer: chunk for no transfer")
        val offset = ByteBuffer.wrap(packet, 16, 4).int
        if (offset != active.data.size()) return print("computer: chunk out of order")
        active.data.write(packet, 20, packet.size - 20)
        control(JSONObject().put("type", "${active.prefix}_ack").put("id", id).put("offset", active.data.size()))
    }

    private fun save(name: String, bytes: ByteArray, expected: String) {
        val file = File(folder, File(name).name.ifBlank { "file.bin" }).let { if (it.exists()) File(folder, "${id().take(6)}-${it.name}") else it }
        folder.mkdirs()
        file.writeBytes(bytes)
        saved += file
        val hash = sha256(bytes)
        print("computer: saved ${file.path} ${bytes.size} bytes sha256 $hash ${if (hash == expected) "(matches the phone's)" else "(DIFFERS from the phone's $expected)"}")
    }

    /** Legacy image (prefix "file") or document (prefix "doc") to the phone. */
    @Synchronized
    fun sendLegacy(prefix: String, file: File, mime: String = mimeOf(file), wechat: Boolean = false, badHash: Boolean = false) {
        val bytes = file.readBytes()
        val out = Outgoing(prefix, id(), bytes)
        outgoing[prefix] = out
        val hash = sha256(bytes).let { if (badHash) sha256(it.toByteArray()) else it }
        print("computer: sending ${file.name} (${bytes.size} bytes, sha256 ${sha256(bytes)})")
        control(JSONObject().put("type", "${prefix}_begin").put("id", out.id).put("size", bytes.size).put("name", file.name)
            .put("mime", mime).put("sha256", hash).apply { if (wechat) put("action", "wechat") })
    }

    /** Asks the phone to pick: "file" (image), "doc", or a v2 kind ("image"/"document"). */
    @Synchronized
    fun pick(what: String) {
        if (what == "file" || what == "doc") control(JSONObject().put("type", "${what}_pick").put("id", ""))
        else control(v2Message("pick", "", 0, "wss").put("kind", what))
    }

    @Synchronized
    fun cancel() {
        (outgoing.values.map { it.prefix to it.id } + incoming.values.map { it.prefix to it.m.getString("id") }).forEach { (prefix, id) ->
            control(JSONObject().put("type", "${prefix}_cancel").put("id", id))
        }
        (v2Out?.m ?: v2In?.m)?.let { control(v2Message("cancel", it.getString("transferId"), it.getLong("routeEpoch"), it.getString("route")), it.getString("route")) }
        outgoing.clear(); incoming.clear(); v2Out = null; v2In = null
    }

    /** A later config of the same session: only the file permission changes. */
    @Synchronized
    fun permission(allowed: Boolean) {
        granted = allowed
        relay?.send(config().toString())
        browser?.grant()
    }

    val fileAllowed get() = granted

    /** Asks the phone for a P2P route with a new attempt. */
    @Synchronized
    fun rtc() {
        browser?.close()
        val next = Browser(this, id(), print)
        browser = next
        control(JSONObject().put("type", "rtc").put("attempt", next.attempt).put("attemptSeq", 1).put("pair", "pair-1"))
    }

    // ---- file v2 -----------------------------------------------------------------------------

    private fun v2Message(op: String, transferId: String, routeEpoch: Long, route: String) = JSONObject().put("type", "file_v2")
        .put("v", 2).put("sessionId", sessionId).put("transferId", transferId).put("routeEpoch", routeEpoch).put("route", route).put("op", op)

    @Synchronized
    fun sendV2(file: File, kind: String, streaming: Boolean, wechat: Boolean = false, badHash: Boolean = false, route: String = browser?.route ?: "wss") {
        val bytes = file.readBytes()
        val hash = sha256(bytes).let { if (badHash) sha256(it.toByteArray()) else it }
        val m = v2Message("begin", id(), 1 + random.nextInt(Int.MAX_VALUE).toLong(), route).put("kind", kind).put("fileName", file.name)
            .put("fileSize", bytes.size).put("mime", mimeOf(file)).put("checksum", if (streaming) "" else hash)
            .put("chunkBytes", 16 * 1024).put("windowBytes", 1024 * 1024).put("action", if (wechat) "wechat" else "save")
        if (streaming) m.put("hashMode", "stream-sha256")
        v2Out = V2Out(m, bytes, hash, 16 * 1024, streaming)
        print("computer: sending ${file.name} as v2 $kind over $route (${bytes.size} bytes, sha256 ${sha256(bytes)})")
        control(m, route)
    }

    private fun v2(m: JSONObject, route: String) {
        val out = v2Out?.takeIf { it.m.getString("transferId") == m.optString("transferId") }
        when (m.optString("op")) {
            "ack" -> if (out != null) {
                out.acked = m.getInt("offset"); out.window = m.getInt("windowBytes"); pumpV2(out, route)
            }
            "begin" -> {
                v2In = V2In(m)
                control(v2Message("ack", m.getString("transferId"), m.getLong("routeEpoch"), route).put("offset", 0)
                    .put("windowBytes", m.getInt("windowBytes")), route)
            }
            "complete", "failure", "cancel", "picker_cancelled" -> {
                if (out != null || m.optString("transferId").isEmpty() && m.optString("op") != "failure") v2Out = null
                if (v2In?.m?.getString("transferId") == m.optString("transferId")) v2In = null
            }
        }
    }

    private fun pumpV2(out: V2Out, route: String) {
        val m = out.m
        while (out.sent < out.bytes.size) {
            val length = minOf(out.chunk, out.bytes.size - out.sent)
            if (out.sent - out.acked + length > out.window) return
            val payload = out.bytes.copyOfRange(out.sent, out.sent + length)
            val packet = ByteBuffer.allocate(88 + length).putInt(MAGIC).put(unhex(sessionId)).putInt(m.getLong("routeEpoch").toInt())
                .put(unhex(m.getString("transferId"))).putInt(out.index).putLong(out.sent.toLong()).putInt(length)
                .put(unhex(sha256(payload))).put(payload).array()
            if (!send(4, packet, route)) return print("computer: route $route refused a chunk")
            out.sent += length
            out.index++
        }
        if (out.streaming && !out.ended) {
            out.ended = true
            control(v2Message("end", m.getString("transferId"), m.getLong("routeEpoch"), route).put("fileSize", out.bytes.size)
                .put("chunkCount", out.index).put("checksum", out.hash), route)
        }
    }

    private fun v2Chunk(packet: ByteArray, route: String) {
        val active = v2In ?: return
        val m = active.m
        val buffer = ByteBuffer.wrap(packet, 24, 64)
        val transfer = ByteArray(16).also(buffer::get)
        val index = buffer.int
        val offset = buffer.long
        val length = buffer.int
        val block = ByteArray(32).also(buffer::get)
        val payload = packet.copyOfRange(88, packet.size)
        val fault = when {
            hex(transfer) != m.getString("transferId") -> "another transfer"
            index != active.index || offset != active.data.size().toLong() -> "out of order"
            length != payload.size || sha256(payload) != hex(block) -> "block checksum"
            else -> null
        }
        val reply = { op: String -> v2Message(op, m.getString("transferId"), m.getLong("routeEpoch"), route) }
        if (fault != null) {
            v2In = null
            control(reply("failure").put("reason", "电脑收到无效分块：$fault"), route)
            return
        }
        active.data.write(payload)
        active.index++
        val size = active.data.size()
        control(reply("ack").put("offset", size).put("windowBytes", m.getInt("windowBytes")), route)
        if (size.toLong() == m.getLong("fileSize")) {
            v2In = null
            val hash = sha256(active.data.toByteArray())
            save(m.getString("fileName"), active.data.toByteArray(), m.getString("checksum"))
            if (hash == m.getString("checksum")) control(reply("complete").put("fileSize", size).put("checksum", hash), route)
            else control(reply("failure").put("reason", "电脑端校验失败"), route)
        }
    }

    companion object {
        const val MAGIC = 0x4F4C4632
    }
}
