/*
 * Moves one file at a time between the phone and a remote peer, in either direction, over a relay
 * route ("wss") or a peer-to-peer route ("p2p"). On receive, a JSON "begin" sets up a cache file,
 * and binary chunk packets with an 88-byte header are checked and written in order on the
 * single-thread executor. Acks carry a credit window back to the peer; once all bytes arrive, the
 * size and SHA-256 are verified and the file is published through MediaStore. On send, a picked
 * Uri is copied and hashed into a cache file, announced with "begin", then pumped in chunks
 * limited by the peer's acks and the route's writability. Background results are posted to h and
 * dropped unless epoch is unchanged, so reset() invalidates all in-flight work by incrementing it.
 */
package dev.taltanex

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * state sends a JSON control message on the named route and reports success, and sendChunk does
 * the same for a binary packet. rtc supplies the peer-to-peer transport when there is one, and
 * wssWritable tells whether the relay can take the given number of bytes now.
 */
class FastFileTransfers(
    private val context: Context,
    private val h: Handler,
    private val state: (JSONObject, String) -> Boolean,
    private val sendChunk: (ByteArray, String) -> Boolean,
    private val authorized: () -> Boolean,
    private val rtc: () -> RtcDataTransport?,
    private val wssWritable: (Int) -> Boolean
) {
    companion object {
        /**
         * Leading four bytes of every chunk packet, read big-endian; owns() uses them to route
         * incoming binary data here.
         */
        const val MAGIC = 0x4F4C4632
        /**
         * Header size is 4 magic + 16 session + 4 route epoch + 16 transfer id + 4 index + 8
         * offset + 4 length + 32 block hash = 88 bytes, so the transfer id sits at bytes 24 to 40.
         */
        const val HEADER = 88
        /**
         * Absolute cap of 1 TiB (1,099,511,627,776 bytes) on any configured document limit;
         * DEFAULT_LIMIT is 20 GiB until configure() runs.
         */
        const val HARD_LIMIT = 1L shl 40
        const val DEFAULT_LIMIT = 20L shl 30
        /**
         * ByteBuffer reads big-endian by default, so this matches packets built with putInt(MAGIC)
         * in pump().
         */
        fun owns(data: ByteArray) = data.size >= 4 &&
            ByteBuffer.wrap(data).int == MAGIC
    }

    /**
     * State of the single active transfer. A sender advances sent and ack and reads through
     * reader/readAhead. A receiver advances received when a packet is accepted, diskWritten on the
     * IO thread, and written when the write result is posted back. limit, credit and budget bound
     * the bytes in flight, and ioProgressAt is volatile because the IO thread writes it while h
     * reads it.
     */
    private data class Transfer(
        val id: String,
        val routeEpoch: Long,
        val route: String,
        val kind: String,
        val sending: Boolean,
        val file: File,
        val size: Long,
        val name: String,
        val mime: String,
        var hash: String,
        val chunk: Int,
        val action: String = "save",
        var out: FileOutputStream? = null,
        var reader: RandomAccessFile? = null,
        var readAhead: ByteArray? = null,
        var readOffset: Long = 0L,
        val blockDigest: MessageDigest = MessageDigest.getInstance("SHA-256"),
        val streaming: Boolean = false,
        var finalizing: Boolean = false,
        val limit: Int = 128 * 1024,
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256"),
        var sent: Long = 0L,
        var received: Long = 0L,
        var written: Long = 0L,
        var ack: Long = 0L,
        var diskWritten: Long = 0L,
        var index: Int = 0,
        var pending: Int = 0,
        var accepted: Boolean = false,
        var reading: Boolean = false,
        var credit: Int = 128 * 1024,
        var budget: Int = 128 * 1024,
        var lastAck: Long = 0L,
        var packet: ByteArray? = null,
        var wssNextAt: Long = 0L,
        var rateAt: Long = SystemClock.elapsedRealtime(),
        var rateOffset: Long = 0L,
        var speed: Double = 0.0,
        @Volatile var ioProgressAt: Long = SystemClock.elapsedRealtime()
    )

    /**
     * main launches activities on the UI looper. io is a single thread, so chunk writes, digest
     * updates and cleanups for a transfer run strictly in the order they were queued.
     */
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    /**
     * picking is empty when idle, holds the requested kind while the picker is open, and holds
     * "preparing" while a file is being staged; it blocks new picks and begins.
     */
    private var active: Transfer? = null
    private var timeoutTask: Runnable? = null
    private var pumpTask: Runnable? = null
    private var ackTask: Runnable? = null
    private var sid = ""
    private var window = 128 * 1024
    private var p2pWindow = 128 * 1024
    private var streamingPeer = false
    private var picking = ""
    private var pickRoute = "wss"
    /**
     * Ids of the last 32 reset transfers, so a late or repeated "begin" for one of them is ignored
     * instead of starting over.
     */
    private val retired = linkedSetOf<String>()
    /**
     * Read from IO-thread tasks to detect that reset() or selected() has superseded them.
     */
    @Volatile
    private var epoch = 0

    @Volatile
    var enabled = false
        private set

    var maxDocumentBytes = DEFAULT_LIMIT
        private set

    init {
        // Remove stale temporary files older than a day and finish interrupted saves.
        cleanup {
            context.cacheDir.listFiles()
                ?.filter {
                    it.isFile &&
                        (
                            it.name.startsWith("kite-file-v2-") ||
                                it.name.startsWith("kite-file-v2-send-")
                        ) &&
                        System.currentTimeMillis() - it.lastModified() > 24L * 3600 * 1000
                }
                ?.forEach { it.delete() }
            // Runs after the stale-file sweep on the same thread, so both finish before any
            // transfer work queued later.
            recoverPendingSaves()
        }
    }

    /**
     * Runs action on io and swallows its errors; after destroy() has shut the executor down, the
     * rejected task runs on its own thread instead, so resources are still released.
     */
    private fun cleanup(action: () -> Unit) {
        val task = Runnable { runCatching(action) }
        try {
            io.execute(task)
        } catch (_: RejectedExecutionException) {
            Thread(task, "kite-file-cleanup").start()
        }
    }

    /**
     * Hands a background result to h only if epoch is unchanged when it runs; otherwise, or if h
     * refuses the post, dispose runs on io so files or MediaStore entries created for a superseded
     * transfer are removed.
     */
    private fun deliver(
        generation: Int,
        dispose: () -> Unit,
        action: () -> Unit
    ) {
        if (!h.post {
                if (generation == epoch) action() else cleanup(dispose)
            }) cleanup(dispose)
    }

    /**
     * Callers capture this before opening a picker and pass it back to selected(), so a selection
     * made after a reset is ignored.
     */
    fun generation() = epoch

    /**
     * Starts from reset(), so any transfer on the previous session is cancelled. Transfers are
     * enabled only for a 32-character lowercase hex session. Example: bytes of 1 MiB gives window
     * 512 KiB, and p2pBytes defaulting to 1 MiB stays 1 MiB, because it is clamped between window
     * and 4 MiB.
     */
    fun configure(
        session: String,
        bytes: Int,
        maximumBytes: Long = 100L shl 20,
        p2pBytes: Int = bytes,
        streamHash: Boolean = false
    ) {
        reset("连接变化，未完成的文件传输已取消")
        sid = session
        enabled = session.matches(Regex("[a-f0-9]{32}"))
        window = bytes.coerceIn(32 * 1024, 512 * 1024)
        p2pWindow = p2pBytes.coerceIn(window, 4 * 1024 * 1024)
        streamingPeer = streamHash
        maxDocumentBytes = maximumBytes.coerceIn(1, HARD_LIMIT)
    }

    /**
     * Only fails when a transfer or pick is in progress; an idle instance stays quiet when
     * permission lapses.
     */
    fun checkPermission() {
        if (!authorized() && (active != null || picking.isNotEmpty())) {
            fail("文件传输许可已撤销或租约已到期")
        }
    }

    private fun allowed() = enabled && authorized()

    /**
     * Prefers peer-to-peer only while the transport reports it ready for files, otherwise the
     * relay.
     */
    private fun route() = if (rtc()?.fileReady == true) "p2p" else "wss"

    private fun routeWindow(route: String) =
        if (route == "p2p") p2pWindow else window

    /**
     * With no transfer, as for the "preparing" notices, the id is empty, the route epoch is 0 and
     * the route is "wss".
     */
    private fun metadata(op: String, transfer: Transfer? = active) =
        JSONObject()
            .put("type", "file_v2")
            .put("v", 2)
            .put("sessionId", sid)
            .put("transferId", transfer?.id ?: "")
            .put("routeEpoch", transfer?.routeEpoch ?: 0L)
            .put("route", transfer?.route ?: "wss")
            .put("op", op)

    /**
     * Throws on a failed send; callers either wrap it in runCatching or let command()'s catch turn
     * it into fail().
     */
    private fun emit(m: JSONObject, transfer: Transfer? = active) {
        if (!state(m, transfer?.route ?: "wss")) {
            throw IllegalStateException("文件通道发送失败，请重新传输")
        }
    }

    /**
     * Single 120-second watchdog; every sign of progress re-arms it, replacing the previous timer,
     * and firing it fails the transfer.
     */
    private fun arm() {
        timeoutTask?.let(h::removeCallbacks)
        val r = Runnable { fail("文件等待超时，请重新发送") }
        timeoutTask = r
        h.postDelayed(r, 120_000)
    }

    /**
     * Speed is resampled only after at least 500 ms. Example: 307,200 more bytes over 600 ms gives
     * 512,000 B/s, shown as "500.0 KB/秒", and the ETA is the remaining bytes divided by that
     * speed. A sender reports acknowledged bytes, a receiver the bytes written to disk.
     */
    private fun info(t: Transfer, message: String) {
        DocumentTransferInfo.busy = true
        DocumentTransferInfo.name = t.name
        DocumentTransferInfo.size = t.size
        DocumentTransferInfo.transferred =
            if (t.sending) t.ack else t.written
        val now = SystemClock.elapsedRealtime()
        val current = DocumentTransferInfo.transferred
        if (now - t.rateAt >= 500L) {
            t.speed =
                (current - t.rateOffset) * 1000.0 / (now - t.rateAt)
            t.rateAt = now
            t.rateOffset = current
        }
        val eta =
            if (t.speed > 1) ((t.size - current) / t.speed).toLong()
                .toString() + " 秒" else "计算中"
        val routeName = if (t.route == "p2p") "P2P" else "云中继"
        val speedText =
            String.format("%.1f", t.speed / 1024)
        DocumentTransferInfo.message =
            "$message · $routeName · $speedText KB/秒 · 剩余 $eta"
    }

    /**
     * Incrementing epoch makes every queued IO task and posted callback for the old transfer a
     * no-op. retired keeps insertion order, so removing first() evicts the oldest id once more
     * than 32 are stored. Closing and deleting goes through io, so it runs after any write already
     * queued for the transfer.
     */
    fun reset(reason: String = "共享已停止，传输已取消") {
        epoch++
        timeoutTask?.let(h::removeCallbacks)
        pumpTask?.let(h::removeCallbacks)
        ackTask?.let(h::removeCallbacks)
        timeoutTask = null
        pumpTask = null
        ackTask = null
        val retiring = active
        if (retiring != null) {
            retired.add(retiring.id)
            if (retired.size > 32) retired.remove(retired.first())
        }
        active = null
        picking = ""
        DocumentTransferInfo.busy = false
        DocumentTransferInfo.message = reason
        if (retiring != null) {
            cleanup {
                runCatching { retiring.out?.close() }
                runCatching { retiring.reader?.close() }
                retiring.file.delete()
            }
        }
    }

    /**
     * reset() queues its cleanup before shutdown(), and shutdown() still runs tasks already
     * submitted.
     */
    fun destroy() {
        reset()
        io.shutdown()
    }

    /**
     * Only a peer-to-peer transfer depends on the lost route; relay transfers continue.
     */
    fun routeLost() {
        if (active?.route == "p2p") {
            fail("P2P 文件连接已断开，请重新发送")
        }
    }

    /**
     * The failure notice is sent before reset(), because metadata() reads the active transfer that
     * reset() clears; a send failure here is ignored.
     */
    private fun fail(reason: String) {
        runCatching {
            emit(metadata("failure").put("reason", reason))
        }
        reset(reason)
    }

    /**
     * Tells the peer first, best effort, then drops all local state and temporary files.
     */
    fun cancel() {
        runCatching {
            emit(metadata("cancel").put("reason", "手机已取消传输"))
        }
        reset("已取消文件传输")
    }

    /**
     * Reports the cancelled pick to the peer only when a pick is outstanding; otherwise does
     * nothing.
     */
    fun pickerCancelled() {
        if (picking.isNotEmpty()) {
            picking = ""
            runCatching {
                emit(
                    metadata("picker_cancelled")
                        .put("reason", "已取消选择文件")
                )
            }
            reset("已取消选择文件")
        }
    }

    /**
     * Replaces backslash, slash, reserved characters and control characters with "_", trims, keeps
     * at most 120 characters, and falls back to a default name when the result is blank, "." or
     * "..". Example: "../a:b" becomes ".._a_b".
     */
    private fun safeName(value: String) = value.replace(
        Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"),
        "_"
    ).trim().take(120).ifBlank { "文件.bin" }.let {
        if (it == "." || it == "..") "文件.bin" else it
    }

    /**
     * Accepts only a bare type/subtype of token characters up to 120 long; "image/png" passes,
     * while "text/plain; charset=utf-8" becomes application/octet-stream because of the ';' and
     * the space.
     */
    private fun mime(value: String) = if (
        value.length <= 120 && value.matches(
            Regex("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+")
        )
    ) value else "application/octet-stream"

    private fun validKind(kind: String) = kind == "image" || kind == "document"

    /**
     * Messages with the wrong version or session, or arriving while disabled, are dropped
     * silently. "cancel" is honoured even without permission. Any exception below becomes fail(),
     * which also sends a failure notice to the peer.
     */
    fun command(m: JSONObject, source: String = "wss") {
        if (!enabled || m.optInt("v") != 2 ||
            m.optString("sessionId") != sid
        ) return
        try {
            val op = m.getString("op")
            if (op == "cancel") {
                if (active == null || m.optString("transferId") == active?.id) {
                    reset("对方已取消传输")
                }
                return
            }
            if (!allowed()) throw IllegalArgumentException("文件传输许可已失效")
            // A busy reply echoes the peer's own pick or begin through state() directly, so the
            // current transfer, pick or preparation is not reset.
            fun busy(reason: String): Boolean {
                if (active == null && picking.isEmpty()) return false
                // Sends a copy of the incoming message with op changed to failure, so the peer can
                // match it against its own request.
                state(JSONObject(m.toString()).put("op", "failure").put("reason", reason), source)
                return true
            }
            // Records the route the request came on and gives the user 120 seconds to choose,
            // launching the matching picker through the accessibility service; the chosen Uri is
            // expected to come back through selected().
            if (op == "pick") {
                if (busy("请先完成或取消当前文件传输")) return
                val kind = m.getString("kind")
                require(validKind(kind))
                picking = kind
                pickRoute = source
                arm()
                DocumentTransferInfo.busy = true
                DocumentTransferInfo.message = "请在手机选择文件"
                main.post {
                    runCatching {
                        RemoteAccessibilityService.instance?.startActivity(
                            Intent(
                                context,
                                if (kind == "image")
                                    ImagePickerActivity::class.java
                                else FilePickerActivity::class.java
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
                return
            }
            if (op == "begin") {
                // A late duplicate "begin" for a transfer already reset is ignored rather than
                // answered.
                if (retired.contains(m.optString("transferId"))) return
                if (busy("已有文件正在传输")) return
                begin(m, source)
                return
            }
            // Messages for another transfer, route epoch or route are dropped without failing. A
            // matching message that arrives on a different channel than the transfer's route fails
            // it.
            val t = active ?: return
            if (m.optString("transferId") != t.id ||
                m.optLong("routeEpoch") != t.routeEpoch ||
                m.optString("route") != t.route
            ) return
            if (source != t.route) {
                throw IllegalArgumentException("文件通道已变化，请重新传输")
            }
            when (op) {
                "failure" -> reset(
                    m.optString("reason", "对方文件传输失败")
                )
                "progress" -> {
                    arm()
                    info(t, "电脑正在校验并保存文件")
                }
                "complete" -> {
                    // Accepted only by the sending side after every byte has been sent, and only
                    // when the peer's size and checksum equal the ones announced in "begin".
                    if (!t.sending ||
                        t.sent != t.size ||
                        m.getLong("fileSize") != t.size ||
                        m.getString("checksum") != t.hash
                    ) throw IllegalArgumentException("文件完成确认不匹配")
                    t.ack = t.size
                    info(t, "传输完成")
                    reset("电脑已写入并通过 SHA-256 校验，可在网页下载")
                }
                "ack" -> {
                    // The offset must lie between the last ack and the bytes sent, and the credit
                    // must be at most limit and at least two chunks. budget grows by max(chunk,
                    // credit/4) per ack, capped by limit and credit. Example: with chunk 16384,
                    // limit 1 MiB and budget 131072, a credit of 262144 gives min(1 MiB, 262144,
                    // 196608) = 196608.
                    require(t.sending)
                    val ack = m.getLong("offset")
                    val credit = m.getInt("windowBytes")
                    if (ack > t.sent || ack < t.ack ||
                        credit > t.limit ||
                        2 * t.chunk > credit
                    ) {
                        throw IllegalArgumentException("文件累计确认不匹配")
                    }
                    if (t.route == "p2p") {
                        // Tells the peer-to-peer transport whether the receiver has just lowered
                        // its credit.
                        rtc()?.fileFeedback(credit < t.credit)
                    }
                    t.ack = ack
                    t.credit = credit
                    t.budget = minOf(
                        t.limit,
                        credit,
                        t.budget + maxOf(t.chunk, credit / 4)
                    )
                    t.accepted = true
                    info(t, "发送到电脑")
                    arm()
                    pump()
                }
                "end" -> {
                    // Valid only for a streaming receive after all bytes have arrived and before a
                    // hash is known; the chunk count must equal the packets accepted.
                    if (t.sending ||
                        !t.streaming ||
                        t.hash.isNotEmpty() ||
                        m.getLong("fileSize") != t.size ||
                        t.received != t.size ||
                        m.getInt("chunkCount") != t.index
                    ) throw IllegalArgumentException("最终文件摘要上下文无效")
                    val digest = m.getString("checksum")
                    require(digest.matches(Regex("[a-f0-9]{64}")))
                    t.hash = digest
                    arm()
                    maybeFinalize(t)
                }
                else -> throw IllegalArgumentException("文件协议消息无效")
            }
        } catch (exception: Exception) {
            fail(exception.message ?: "文件协议处理失败")
        }
    }

    /**
     * Validates the offer before any disk work. Images are capped at 20 MiB and documents at
     * maxDocumentBytes. Streaming mode needs configure(streamHash = true) and an empty checksum,
     * while other transfers need a 64-hex checksum. The route epoch must fit in the unsigned
     * 32-bit header field, and chunks must be 1024 to 16384 bytes.
     */
    private fun begin(m: JSONObject, source: String) {
        if (active != null || picking.isNotEmpty()) {
            throw IllegalArgumentException("已有文件正在传输")
        }
        val id = m.getString("transferId")
        val kind = m.getString("kind")
        val size = m.getLong("fileSize")
        val checksum = m.getString("checksum")
        val epochId = m.getLong("routeEpoch")
        val chunk = m.getInt("chunkBytes")
        val streaming = m.optString("hashMode") == "stream-sha256"
        require(
            id.matches(Regex("[a-f0-9]{32}")) &&
                validKind(kind) &&
                size in 0..(if (kind == "image") 20L shl 20 else maxDocumentBytes) &&
                (
                    (streaming && streamingPeer && checksum.isEmpty()) ||
                        (
                            !streaming &&
                                checksum.matches(Regex("[a-f0-9]{64}"))
                            )
                ) &&
                epochId in 1 until 0x1_0000_0000L &&
                chunk in 1024..16384 &&
                m.getString("route") == source
        ) { "文件信息或通道无效" }
        if (source == "p2p") require(rtc()?.fileReady == true)
        val senderWindow = routeWindow(source)
        // Example: a relay window of 256 KiB and a peer offer of 1 MiB give a limit of 256 KiB and
        // a starting credit of min(256 KiB, 128 KiB) = 128 KiB.
        val credit = minOf(
            senderWindow,
            m.optInt("windowBytes", 128 * 1024).coerceIn(32 * 1024, 4 * 1024 * 1024)
        )
        val generation = epoch
        val requestedName = m.optString("fileName")
        val fileName = safeName(requestedName)
        val fileMime = mime(m.optString("mime"))
        val action = m.optString("action", "save")
        // Marks the instance busy while the IO thread prepares the file, so another pick or begin
        // is refused in the meantime.
        picking = "preparing"
        arm()
        io.execute {
            var created: Transfer? = null
            try {
                // Requires room for about twice the file plus 1 MiB before creating anything.
                require(context.cacheDir.usableSpace > size * 2 + 1024 * 1024) {
                    "手机空间不足"
                }
                check(generation == epoch)
                val temporary = File.createTempFile("kite-file-v2-", ".part", context.cacheDir)
                val output = FileOutputStream(temporary)
                val transfer = Transfer(
                    id,
                    epochId,
                    source,
                    kind,
                    false,
                    temporary,
                    size,
                    fileName,
                    fileMime,
                    checksum,
                    chunk,
                    action,
                    output,
                    streaming = streaming,
                    limit = credit,
                    credit = minOf(credit, 128 * 1024),
                    budget = minOf(credit, 128 * 1024)
                )
                created = transfer
                // If a reset happened while preparing, the stream is closed and the empty part
                // file deleted instead of being installed.
                deliver(
                    generation,
                    {
                        transfer.out?.close()
                        transfer.file.delete()
                    }
                ) {
                    active = transfer
                    picking = ""
                    info(transfer, "接收文件")
                    ack(transfer)
                    // An empty file sends no chunks, so an empty write drives it to finalization:
                    // directly when not streaming, or via maybeFinalize() once "end" supplies the
                    // hash.
                    if (active === transfer && size == 0L) {
                        write(transfer, ByteArray(0))
                    }
                }
            } catch (exception: Exception) {
                runCatching { created?.out?.close(); created?.file?.delete() }
                // Reported only if no reset has superseded this preparation; the partial file is
                // already removed above.
                h.post {
                    if (generation == epoch) {
                        fail(exception.message ?: "无法创建临时文件")
                    }
                }
            }
        }
    }

    /**
     * Packets whose transfer-id bytes name another transfer are dropped quietly, as is everything
     * while sending. Shorter packets reach the checks below and fail.
     */
    fun chunk(packet: ByteArray, source: String = "wss") {
        val t = active ?: return
        if (t.sending || packet.size >= 40 &&
            packet.copyOfRange(24, 40).hex() != t.id
        ) return
        try {
            require(allowed() && packet.size > HEADER)
            // Header: magic, session, route epoch, transfer id, index, offset, length, block SHA-256.
            val buffer = ByteBuffer.wrap(packet)
            require(buffer.int == MAGIC)
            val session = ByteArray(16).also(buffer::get).hex()
            // The route epoch is an unsigned 32-bit field, so it is widened without sign extension
            // to compare with the stored Long.
            val routeEpoch = buffer.int.toLong() and 0xffff_ffff
            val transfer = ByteArray(16).also(buffer::get).hex()
            val index = buffer.int
            val offset = buffer.long
            val length = buffer.int
            val checksum = ByteArray(32).also(buffer::get)
            // index must be the next expected one and offset must equal the bytes already
            // accepted, so gaps, repeats and reordering fail. pending counts accepted bytes not
            // yet on disk and must stay within limit.
            require(
                session == sid &&
                    routeEpoch == t.routeEpoch &&
                    transfer == t.id &&
                    source == t.route &&
                    index == t.index &&
                    offset == t.received &&
                    1 <= length && length <= t.chunk &&
                    packet.size == HEADER + length &&
                    offset + length <= t.size &&
                    t.pending + length <= t.limit
            ) { "文件分块上下文、窗口或位置无效" }
            // Counters advance before the write is queued, so the next packet is checked against
            // the new position at once.
            t.received += length
            t.index += 1
            t.pending += length
            write(t, packet.copyOfRange(HEADER, packet.size), checksum)
        } catch (exception: Exception) {
            fail(exception.message ?: "文件分块无效")
        }
    }

    /**
     * Runs on io. A chunk whose SHA-256 differs from the header's value fails the transfer before
     * anything is written. The running digest is updated in write order, so it covers the whole
     * file in sequence.
     */
    private fun write(
        transfer: Transfer,
        bytes: ByteArray,
        checksum: ByteArray? = null
    ) {
        val generation = epoch
        io.execute {
            try {
                check(generation == epoch)
                if (checksum != null && !MessageDigest.isEqual(
                        transfer.blockDigest.digest(bytes),
                        checksum
                    )
                ) throw IllegalArgumentException("文件分块校验失败")
                val started = SystemClock.elapsedRealtime()
                transfer.out!!.write(bytes)
                transfer.digest.update(bytes)
                transfer.diskWritten += bytes.size
                transfer.ioProgressAt = SystemClock.elapsedRealtime()
                val progress = transfer.diskWritten
                // A write slower than 40 ms counts as slow disk and halves the receive credit when
                // posted back.
                val slow = SystemClock.elapsedRealtime() - started > 40
                // A non-streaming file finishes right here on the IO thread, while
                // finalizationPulse() keeps the peer informed from h during the final save.
                if (progress == transfer.size && !transfer.streaming) {
                    h.post { finalizationPulse(transfer, generation) }
                    finishDisk(transfer, generation)
                    return@execute
                }
                h.post {
                    if (generation != epoch || active !== transfer) return@post
                    // Example: with chunk 16384 and credit 128 KiB, a slow write gives max(32 KiB,
                    // 64 KiB) = 64 KiB, and a fast 16 KiB write gives min(limit, 144 KiB).
                    transfer.pending -= bytes.size
                    transfer.written = progress
                    // Shrink the receive window when the disk is slow, grow it otherwise.
                    transfer.credit = if (slow) {
                        maxOf(transfer.chunk * 2, transfer.credit / 2)
                    } else {
                        minOf(transfer.limit, transfer.credit + bytes.size)
                    }
                    info(transfer, "接收到手机")
                    arm()
                    if (transfer.streaming && progress == transfer.size) {
                        ack(transfer)
                        maybeFinalize(transfer)
                    } else if (transfer.written - transfer.lastAck >= minOf(
                            256 * 1024,
                            maxOf(transfer.chunk, transfer.credit / 4)
                        )
                    ) {
                        ackTask?.let(h::removeCallbacks)
                        ackTask = null
                        ack(transfer)
                    } else if (ackTask == null) {
                        val r = Runnable {
                            ackTask = null
                            if (active === transfer) ack(transfer)
                        }
                        ackTask = r
                        h.postDelayed(r, 15)
                    }
                }
            } catch (exception: Exception) {
                h.post {
                    if (generation == epoch && active === transfer) {
                        fail(exception.message ?: "文件写入失败")
                    }
                }
            }
        }
    }

    /**
     * A streaming receive finishes only when all bytes are on disk and "end" has supplied the
     * hash, whichever comes last; finalizing makes sure this happens once.
     */
    private fun maybeFinalize(transfer: Transfer) {
        if (active !== transfer ||
            !transfer.streaming ||
            transfer.written != transfer.size ||
            transfer.hash.isEmpty() ||
            transfer.finalizing
        ) return
        transfer.finalizing = true
        val generation = epoch
        finalizationPulse(transfer, generation)
        io.execute {
            try {
                check(generation == epoch)
                finishDisk(transfer, generation)
            } catch (exception: Exception) {
                h.post {
                    if (generation == epoch && active === transfer) {
                        fail(exception.message ?: "文件最终校验失败")
                    }
                }
            }
        }
    }

    /**
     * Syncs the file to storage before checking that its length and full SHA-256 match the
     * announced size and hash; only then is it copied out by save().
     */
    private fun finishDisk(transfer: Transfer, generation: Int) {
        transfer.out!!.run {
            flush()
            fd.sync()
            close()
        }
        transfer.out = null
        require(transfer.file.length() == transfer.size &&
            transfer.digest.digest().hex() == transfer.hash) {
            "文件大小或 SHA-256 校验失败"
        }
        check(generation == epoch)
        save(transfer, generation)
    }

    /**
     * Repeats every second while the final save runs, re-arming the watchdog and telling the peer
     * the phone is still saving. It stops by itself once the transfer is reset or replaced, and
     * fails if the IO thread has made no progress for 120 seconds.
     */
    private fun finalizationPulse(
        transfer: Transfer,
        generation: Int
    ) {
        if (generation != epoch || active !== transfer) return
        if (SystemClock.elapsedRealtime() - transfer.ioProgressAt > 120_000) {
            fail("手机文件保存长时间没有进展，请检查存储空间后重试")
            return
        }
        arm()
        try {
            emit(
                metadata("progress", transfer)
                    .put("phase", "saving"),
                transfer
            )
        } catch (_: Exception) {
            fail("文件最终保存确认通道已断开")
            return
        }
        h.postDelayed(
            { finalizationPulse(transfer, generation) },
            1000
        )
    }

    /**
     * lastAck records the acknowledged position before sending, so write() measures the next batch
     * from here. Progress is 0.0 for an empty file to avoid dividing by zero. "complete" is always
     * false, because completion is a separate message.
     */
    private fun ack(transfer: Transfer) {
        transfer.lastAck = transfer.written
        val failed = runCatching {
            emit(
                metadata("ack", transfer)
                .put("offset", transfer.written)
                .put(
                    "progress",
                    if (transfer.size == 0L)
                        0.0 else
                        transfer.written.toDouble() / transfer.size
                )
                .put("windowBytes", transfer.credit)
                .put("complete", false)
                    ,
                transfer
            )
        }.isFailure
        if (failed) fail("文件累计确认未送达，请重新传输")
    }

    private fun pendingSaves() =
        context.getSharedPreferences(
            "file-pending-saves",
            Context.MODE_PRIVATE
        )

    /**
     * commit() writes synchronously, and a failed commit throws, which aborts the save and removes
     * its MediaStore entry.
     */
    private fun recordPending(uri: Uri, add: Boolean) {
        val preferences = pendingSaves()
        val values = preferences
            .getStringSet("uris", emptySet())!!
            .toMutableSet()
        val value = uri.toString()
        if (add) values.add(value) else values.remove(value)
        check(
            preferences.edit()
                .putStringSet("uris", values)
                .commit()
        ) { "无法记录文件保存状态" }
    }

    /**
     * Entries still marked pending are deleted from MediaStore. Entries already published or no
     * longer found are dropped from the list, and entries whose check throws are kept for the next
     * start.
     */
    private fun recoverPendingSaves() {
        val preferences = pendingSaves()
        val retained = linkedSetOf<String>()
        for (value in preferences.getStringSet("uris", emptySet()) ?: emptySet()) {
            try {
                val uri = Uri.parse(value)
                val cursor = context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns.IS_PENDING),
                    null,
                    null,
                    null
                ) ?: error("无法检查未完成文件")
                val pending = cursor.use {
                    it.moveToFirst() && it.getInt(0) == 1
                }
                if (pending) {
                    require(context.contentResolver.delete(uri, null, null) == 1)
                }
            } catch (_: Exception) {
                retained.add(value)
            }
        }
        preferences.edit().putStringSet("uris", retained).commit()
    }

    /**
     * Runs on io after verification. Images are probed for bounds only: both sides must be
     * positive, the pixel count at most 40,000,000, and the decoded MIME type must equal the
     * declared one.
     */
    private fun save(
        transfer: Transfer,
        generation: Int
    ) {
        val image = transfer.kind == "image"
        if (image) {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(transfer.file.path, options)
            require(options.outWidth > 0 &&
                options.outHeight > 0 &&
                options.outWidth.toLong() * options.outHeight <= 40_000_000L &&
                options.outMimeType == transfer.mime) {
                "图片内容或类型无效"
            }
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, transfer.name)
            put(MediaStore.MediaColumns.MIME_TYPE, transfer.mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                if (image) {
                    Environment.DIRECTORY_PICTURES + "/TaltaNex"
                } else {
                    Environment.DIRECTORY_DOWNLOADS + "/亲情协助"
                }
            )
            // Keeps the entry hidden while being written; it becomes visible when IS_PENDING is
            // cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(
            if (image) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            },
            values
        ) ?: throw IllegalStateException("无法创建接收文件")
        try {
            // Remember the pending entry so an interrupted save can be removed on next start.
            recordPending(uri, true)
            // The copy checks epoch on every buffer, so a reset aborts it, and the catch below
            // then deletes the half-written entry.
            context.contentResolver.openOutputStream(uri)!!.use { output ->
                transfer.file.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    var copied = 0L
                    var reportedAt = 0L
                    while (true) {
                        check(generation == epoch)
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        val now = SystemClock.elapsedRealtime()
                        transfer.ioProgressAt = now
                        if (now - reportedAt >= 1000) {
                            reportedAt = now
                            val written = copied
                            // coerceAtLeast(1) avoids division by zero for an empty file; for
                            // example, 5 MiB of 20 MiB shows 25%.
                            h.post {
                                if (generation != epoch || active !== transfer) return@post
                                arm()
                                DocumentTransferInfo.message =
                                    "正在保存到手机 · ${written * 100 / transfer.size.coerceAtLeast(1)}%"
                            }
                        }
                    }
                    output.flush()
                    require(copied == transfer.size) { "最终保存大小不匹配" }
                }
            }
            check(generation == epoch)
            // Publishing must update exactly one row, or the save counts as failed.
            context.contentResolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                },
                null,
                null
            ).let { require(it == 1) { "最终文件发布失败" } }
            // Best effort, because a published entry is no longer pending and
            // recoverPendingSaves() would drop it anyway.
            runCatching { recordPending(uri, false) }
            // If the transfer was reset during the copy, the published entry is deleted rather
            // than reported.
            deliver(
                generation,
                { context.contentResolver.delete(uri, null, null) }
            ) {
                if (active !== transfer) {
                    cleanup { context.contentResolver.delete(uri, null, null) }
                    return@deliver
                }
                transfer.written = transfer.size
                info(transfer, "接收完成")
                // Sends the completion with size and hash, then resets with the final message. If
                // the send fails, fail() resets instead, and the active check skips a second
                // reset.
                fun finish(reason: String) {
                    if (generation != epoch || active !== transfer) return
                    if (runCatching {
                            emit(
                                metadata("complete", transfer)
                                    .put("fileSize", transfer.size)
                                    .put("checksum", transfer.hash)
                                    .put("progress", 1)
                                    .put("reason", reason),
                                transfer
                            )
                        }.isFailure) {
                        fail("文件已保存，但完成确认未送达，请核对手机")
                    }
                    if (active === transfer) reset(reason)
                }
                // For this image action, the image is first handed to the input method; if that
                // fails, a share activity is opened, and the result text reports which happened.
                if (image && transfer.action == "wechat") {
                    main.post {
                        if (generation != epoch) return@post
                        val inserted = RelayInputMethodService.instance
                            ?.insertImage(uri, transfer.mime) == true
                        var reason = if (inserted) {
                            "图片已交给微信输入框，请查看微信的预览或发送结果"
                        } else {
                            "图片已保存到相册 TaltaNex"
                        }
                        if (!inserted) runCatching {
                            RemoteAccessibilityService.instance?.startActivity(
                                Intent(context, ImageShareActivity::class.java)
                                    .setDataAndType(uri, transfer.mime)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            reason = "已打开微信分享页，请选择联系人并确认"
                        }
                        h.post { finish(reason) }
                    }
                } else {
                    finish(
                        if (image) {
                            "已保存到相册 TaltaNex"
                        } else {
                            "已保存到手机 下载/亲情协助/${transfer.name}"
                        }
                    )
                }
            }
        } catch (exception: Exception) {
            // Removes the entry and its pending record, best effort, then rethrows so the caller
            // fails the transfer.
            runCatching {
                context.contentResolver.delete(uri, null, null)
                recordPending(uri, false)
            }
            throw exception
        }
    }

    /**
     * expectedGeneration lets a caller that captured generation() before showing the picker
     * discard a selection made after a reset. An open pick does not block, but an active transfer
     * or a preparation does.
     */
    fun selected(
        uri: Uri,
        kind: String,
        expectedGeneration: Int = epoch
    ) {
        if (expectedGeneration != epoch) return
        if (!allowed()) {
            fail("请先连接电脑并取得文件传输许可")
            return
        }
        if (active != null || picking == "preparing") {
            DocumentTransferInfo.message = "已有文件正在传输，请先完成或取消"
            return
        }
        // Bumping epoch makes any earlier posted callbacks and IO tasks stale before this
        // preparation starts.
        epoch += 1
        picking = "preparing"
        val generation = epoch
        val routeAtSelection = route()
        arm()
        DocumentTransferInfo.busy = true
        DocumentTransferInfo.message = "正在流式读取并计算文件校验值"
        io.execute {
            var temporary: File? = null
            try {
                var name = "手机文件.bin"
                // Stays -1 when the provider reports no size; the limit is then enforced while
                // copying.
                var declaredSize = -1L
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )?.use {
                    if (it.moveToFirst()) {
                        name = safeName(it.getString(0) ?: "")
                        if (!it.isNull(1)) {
                            declaredSize = it.getLong(1)
                        }
                    }
                }
                val limit =
                    if (kind == "image") 20L shl 20 else maxDocumentBytes
                // Rejects a declared size over the limit before copying; an unknown size passes
                // here and is caught when the copy exceeds the limit.
                require(declaredSize <= limit) { "文件超过大小限制" }
                val requiredSpace = declaredSize.coerceAtLeast(0)
                require(context.cacheDir.usableSpace > requiredSpace + 1024 * 1024) {
                    "手机临时存储空间不足"
                }
                val declaredMime =
                    mime(context.contentResolver.getType(uri) ?: "")
                val part = File.createTempFile(
                    "kite-file-v2-send-",
                    ".part",
                    context.cacheDir
                )
                temporary = part
                val digest = MessageDigest.getInstance("SHA-256")
                var size = 0L
                val buffer = ByteArray(256 * 1024)
                // Copy the picked file to a private temporary file while hashing it.
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    part.outputStream().use { output ->
                        var reportedAt = 0L
                        while (true) {
                            check(generation == epoch)
                            val read = input.read(buffer)
                            if (read < 0) break
                            size += read
                            require(size <= limit) { "文件超过当前大小上限" }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            if (now - reportedAt >= 1000) {
                                reportedAt = now
                                require(
                                    context.cacheDir.usableSpace > 1024 * 1024
                                ) { "手机空间不足" }
                                val progress = size
                                h.post {
                                    // Progress notices stop once the preparation is superseded or
                                    // has turned into an active transfer.
                                    if (generation != epoch || picking != "preparing") return@post
                                    arm()
                                    DocumentTransferInfo.name = name
                                    DocumentTransferInfo.size =
                                        declaredSize.coerceAtLeast(0)
                                    DocumentTransferInfo.transferred = progress
                                    DocumentTransferInfo.message =
                                        "正在准备文件并计算 SHA-256"
                                    if (runCatching {
                                            emit(
                                                metadata("preparing", null)
                                                    .put("kind", kind)
                                                    .put("fileName", name)
                                                    .put("offset", progress)
                                                    .put(
                                                        "fileSize",
                                                        declaredSize.coerceAtLeast(0)
                                                    ),
                                                null
                                            )
                                        }.isFailure) {
                                        fail("文件准备通知未送达，请重新发送")
                                    }
                                }
                            }
                        }
                    }
                }
                // 32 lowercase hex characters, the same id format that begin() requires of
                // incoming transfers.
                val id = UUID.randomUUID().toString().replace("-", "")
                val hash = digest.digest().hex()
                deliver(generation, { part.delete() }) {
                    try {
                        require(allowed())
                        if (routeAtSelection == "p2p") {
                            require(rtc()?.fileReady == true)
                        }
                        // Chunks are at most 16 KiB: the peer-to-peer payload limit, or 32 KiB
                        // minus the header on the relay, which gives 16384. At least 1024 is
                        // required, matching what begin() accepts from a sender.
                        val senderChunk = minOf(
                            16 * 1024,
                            if (routeAtSelection == "p2p") {
                                rtc()!!.filePayloadLimit
                            } else {
                                32 * 1024 - HEADER
                            }
                        )
                        require(senderChunk >= 1024)
                        val senderWindow = routeWindow(routeAtSelection)
                        val transfer = Transfer(
                            id,
                            (SecureRandom().nextInt().toLong() and
                                    0xffff_ffff).coerceAtLeast(1),
                            routeAtSelection,
                            kind,
                            true,
                            part,
                            size,
                            name,
                            declaredMime,
                            hash,
                            senderChunk,
                            limit = senderWindow,
                            credit = minOf(senderWindow, 128 * 1024),
                            budget = minOf(senderWindow, 128 * 1024)
                        )
                        // Set before emit(), because metadata() reads the active transfer. Nothing
                        // is sent until the first ack sets accepted, and a failed announcement
                        // removes the staged file.
                        active = transfer
                        picking = ""
                        info(transfer, "等待电脑接收")
                        emit(
                            metadata("begin", transfer)
                                .put("kind", kind)
                                .put("fileName", name)
                                .put("fileSize", size)
                                .put("mime", declaredMime)
                                .put("checksum", hash)
                                .put("chunkBytes", senderChunk)
                                .put("windowBytes", senderWindow),
                            transfer
                        )
                    } catch (exception: Exception) {
                        cleanup { part.delete() }
                        fail(exception.message ?: "无法开始文件传输")
                    }
                }
            } catch (exception: Exception) {
                runCatching { temporary?.delete() }
                h.post {
                    if (generation == epoch) {
                        fail(exception.message ?: "无法读取手机文件")
                    }
                }
            }
        }
    }

    /**
     * Sends nothing until the receiver has acked once, and never while a read is in progress.
     * Bytes in flight plus the next chunk must fit min(budget, credit). Example: ack 0, sent
     * 114688, chunk 16384 and budget 131072 allow one more chunk (131072), then sending waits for
     * an ack.
     */
    fun pump() {
        val t = active ?: return
        if (!t.sending || t.reading || !t.accepted ||
            t.sent >= t.size
        ) return
        if (!allowed()) {
            fail("文件许可已失效")
            return
        }
        val length = minOf(
            t.chunk.toLong(),
            t.size - t.sent
        ).toInt()
        if (t.sent - t.ack + length >
            minOf(t.budget, t.credit)
        ) return
        // On the relay, chunks are spaced at least 13 ms apart.
        if (t.route == "wss" && SystemClock.elapsedRealtime() < t.wssNextAt) {
            schedulePump()
            return
        }
        if (t.route == "p2p" &&
            rtc()?.fileWritable(length + 114) != true
        ) {
            schedulePump()
            return
        }
        if (t.route == "wss" && !wssWritable(length + 114)) {
            schedulePump()
            return
        }
        // A packet prepared by the IO thread is sent first. sent and index advance only after
        // sendChunk succeeds; on refusal the packet is kept and retried.
        val queued = t.packet
        if (queued != null) {
            try {
                if (!sendChunk(queued, t.route)) {
                    schedulePump()
                    return
                }
                t.sent += queued.size - HEADER
                t.index += 1
                t.packet = null
                if (t.route == "wss") {
                    t.wssNextAt = SystemClock.elapsedRealtime() + 13
                }
                arm()
                pump()
            } catch (exception: Exception) {
                fail(exception.message ?: "文件发送失败")
            }
            return
        }
        // reading stops a second read from starting, and start and index are captured so the
        // packet matches the position at scheduling time.
        t.reading = true
        val generation = epoch
        val start = t.sent
        val index = t.index
        io.execute {
            try {
                check(generation == epoch)
                val payload = ByteArray(length)
                val cached = t.readAhead
                // Refill the read-ahead buffer when the next chunk is not fully inside it.
                if (cached == null || start + length >
                    t.readOffset + cached.size
                ) {
                    val reader = t.reader ?: RandomAccessFile(t.file, "r").also {
                        t.reader = it
                    }
                    reader.seek(start)
                    t.readOffset = start
                    val window = ByteArray(
                        minOf(512L * 1024, t.size - start).toInt()
                    )
                    reader.readFully(window)
                    t.readAhead = window
                }
                val window = t.readAhead!!
                System.arraycopy(
                    window,
                    (start - t.readOffset).toInt(),
                    payload,
                    0,
                    length
                )
                // Laid out exactly as chunk() parses it; the route epoch keeps only its low 32
                // bits, which is the whole value because it is below 2^32.
                val packet = ByteBuffer.allocate(HEADER + length)
                    .putInt(MAGIC).put(sid.unhex())
                    .putInt(t.routeEpoch.toInt()).put(t.id.unhex())
                    .putInt(index)
                    .putLong(start).putInt(length)
                    .put(t.blockDigest.digest(payload))
                    .put(payload).array()
                // The packet is parked in t.packet and pump() runs again, so the window and
                // writability checks still apply before it is sent.
                h.post {
                    if (generation == epoch && active === t) {
                        t.reading = false
                        t.packet = packet
                        pump()
                    }
                }
            } catch (exception: Exception) {
                h.post {
                    if (generation == epoch && active === t) {
                        fail(exception.message ?: "文件读取失败")
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one retry scheduled. Peer-to-peer waits as long as the transport suggests, or
     * 2 ms, while the relay waits the rest of its pacing gap, clamped to 1 to 13 ms.
     */
    private fun schedulePump() {
        if (pumpTask != null) return
        val r = Runnable {
            pumpTask = null
            pump()
        }
        pumpTask = r
        val target = active
        val delay = if (target?.route == "p2p") {
            rtc()?.fileWaitMs() ?: 2L
        } else {
            ((target?.wssNextAt ?: 0L) -
                SystemClock.elapsedRealtime()).coerceIn(1, 13)
        }
        h.postDelayed(r, delay)
    }
}
