/*
 * Moves single files of up to 100 MB between the phone and a connected peer in both directions,
 * using JSON control messages and binary chunk packets. On an upload the peer announces a file
 * with doc_begin. The phone acknowledges each offset, writes and hashes every chunk on one I/O
 * thread, and copies the verified file into the shared Downloads collection. On a download a file
 * picked on the phone is copied and hashed into the cache and announced with doc_begin. It is then
 * sent one chunk per doc_ack. Executor results are posted back through h, and an epoch counter
 * raised by every reset lets late results see they are stale and discard themselves.
 */
package dev.taltanex

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

/**
 * h is where executor results, timeouts and the picker-side flow are handled. state carries
 * outgoing control messages. sendChunk carries outgoing binary packets, and a false return is
 * treated as a failed transfer. ready must be true before a new transfer can start.
 */
internal class DocumentTransfers(
    private val context: Context,
    private val h: Handler,
    private val state: (JSONObject) -> Unit,
    private val sendChunk: (ByteArray) -> Boolean,
    private val ready: () -> Boolean
) {
    /**
     * Receiving side of a transfer. offset counts bytes confirmed written and is advanced only
     * back on h. writing stays true while a write task is queued, so a second chunk cannot be
     * accepted for the same offset. digest covers every written byte and is compared with hash
     * after the last one.
     */
    private data class Upload(
        val id: String,
        val file: File,
        val out: FileOutputStream,
        val size: Int,
        val mime: String,
        val hash: String,
        val name: String,
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256"),
        var offset: Int = 0,
        var writing: Boolean = false
    )

    /**
     * Sending side of a transfer. offset is the last position the peer acknowledged, and sent is
     * the end of the chunk last handed to sendChunk. reading blocks a second read while one is
     * queued.
     */
    private data class Download(
        val id: String,
        val file: File,
        val size: Int,
        var offset: Int = 0,
        var sent: Int = 0,
        var reading: Boolean = false
    )

    /**
     * A single thread runs file tasks in submission order. Writes to the same stream never
     * overlap, and cleanup queued by reset runs after work already queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Used only to start the picker activity from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var upload: Upload? = null
    private var download: Download? = null

    /**
     * Deletion work runs off the caller's thread and swallows all errors, so a failed close or
     * delete cannot break a reset.
     */
    private fun cleanup(block: () -> Unit) {
        val work = Runnable {
            try { block() } catch (_: Exception) {}
        }
        try {
            io.execute(work)
        } catch (_: RejectedExecutionException) {
            // The executor is already shut down; run the cleanup on its own thread.
            Thread(work, "demo-doc-cleanup").start()
        }
    }
    /**
     * picking is true from doc_pick until a file is selected or the picker is cancelled. preparing
     * is true while the executor builds the temp file before upload or download is set.
     */
    private var picking = false
    private var preparing = false
    /**
     * The single pending timeout. Only one is kept, so each timeout() call restarts the wait.
     */
    private var timer: Runnable? = null

    /**
     * Raised by every reset. Work captures it at submission and drops its result if it has
     * changed, and loops on the executor also poll it to stop early.
     */
    @Volatile
    private var epoch = 0

    /**
     * Callers capture this before opening the picker and pass it back to selected(), so a pick
     * that finishes after a reset is ignored.
     */
    fun generation(): Int = epoch

    companion object {
        /**
         * LIMIT is 104,857,600 bytes. CHUNK is 32,768 bytes of payload per packet, which follows a
         * 20-byte header.
         */
        const val LIMIT = 100 * 1024 * 1024
        const val CHUNK = 32 * 1024
    }

    private fun msg(type: String, id: String = "") = JSONObject().put("type", type).put("id", id)

    private fun status(value: String) { DocumentTransferInfo.message = value }

    /**
     * Restarts a 120,000 ms (two minute) timer. Every acknowledged step calls it, so the limit
     * applies to idle time, not to the whole transfer.
     */
    private fun timeout() {
        timer?.let { h.removeCallbacks(it) }
        timer = Runnable { fail("文件传输等待超时，屏幕共享继续，可重新发送") }
        h.postDelayed(timer!!, 120_000)
    }

    private fun beginInfo(name: String, size: Int, reason: String) {
        DocumentTransferInfo.name = name
        DocumentTransferInfo.size = size.toLong()
        DocumentTransferInfo.transferred = 0
        DocumentTransferInfo.busy = true
        status(reason)
    }

    /**
     * Uses a Long so large offsets cannot overflow before dividing. For example, offset 16384 of
     * size 65536 gives 25%. A zero-size file reports 100% instead of dividing by zero.
     */
    private fun progress(offset: Int, size: Int, reason: String) {
        DocumentTransferInfo.transferred = offset.toLong()
        val percent = if (size == 0) 100 else offset.toLong() * 100 / size
        status("$reason $percent%")
    }

    /**
     * Replaces path separators, reserved characters and control characters with underscores, then
     * trims and keeps at most 120 characters. "a/b:c.txt" becomes "a_b_c.txt". Blank results, ".",
     * and ".." all fall back to the default name.
     */
    private fun safeName(value: String): String = value
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim()
        .take(120)
        .ifBlank { "文件.bin" }
        .takeIf { it != "." && it != ".." } ?: "文件.bin"

    /**
     * Accepts only a bare type/subtype of token characters up to 120 characters. "text/plain" is
     * kept, while "text/plain; charset=utf-8" fails on the space and semicolon and becomes
     * application/octet-stream.
     */
    private fun mime(value: String): String {
        val pattern = Regex("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+")
        return value.takeIf { it.length <= 120 && pattern.matches(it) } ?: "application/octet-stream"
    }

    /**
     * Claims a binary packet only when an upload is active and its first 16 bytes match that
     * upload's id. Packets shorter than the 20-byte header are never claimed.
     */
    fun owns(packet: ByteArray): Boolean =
        packet.size >= 20 && upload?.id == packet.copyOfRange(0, 16).hex()

    /**
     * The error names the upload id first, then the download id, and otherwise sends an empty id.
     * reset then clears whichever transfer was active.
     */
    private fun fail(reason: String) {
        val id = upload?.id ?: download?.id ?: ""
        state(msg("doc_error", id).put("reason", reason))
        reset(reason)
    }

    /**
     * Raises epoch first, so every queued or running task sees itself as stale. Current transfers
     * are detached before their stream and temp files are closed and deleted through cleanup.
     * Calling it with nothing active still bumps epoch and updates the status.
     */
    fun reset(reason: String = "连接变化，未完成的文件传输已取消") {
        epoch++
        timer?.let { h.removeCallbacks(it) }
        timer = null
        val oldUpload = upload
        val oldDownload = download
        upload = null
        download = null
        preparing = false
        picking = false
        DocumentTransferInfo.busy = false
        status(reason)
        cleanup {
            try { oldUpload?.out?.close() } catch (_: Exception) {}
            oldUpload?.file?.delete()
            oldDownload?.file?.delete()
        }
    }

    /**
     * The reset's cleanup is queued before shutdown, and an ExecutorService still runs queued
     * tasks after shutdown. Any later cleanup falls back to a new thread.
     */
    fun destroy() {
        reset("共享已停止，文件传输已结束")
        io.shutdown()
    }

    /**
     * Tells the peer first, then clears local state. Both an incoming doc_cancel and a local
     * cancel end up here.
     */
    fun cancel() {
        state(msg("doc_cancelled").put("reason", "手机已取消文件传输"))
        reset("已取消文件传输")
    }

    /**
     * Does nothing unless a pick is outstanding, so a late or repeated picker callback cannot
     * cancel a transfer that has since started.
     */
    fun pickerCancelled() {
        if (picking) {
            picking = false
            state(msg("doc_cancelled").put("reason", "已取消选择文件"))
            reset("已取消选择文件")
        }
    }

    /**
     * Dispatches one control message. Any exception, including a missing JSON field or a failed
     * require, ends in fail(), which resets the whole transfer. Busy refusals return early
     * instead.
     */
    fun command(m: JSONObject) {
        try {
            when (m.optString("type")) {
                "doc_pick" -> {
                    require(ready()) { "请先连接电脑并开始共享" }
                    // A busy refusal answers the request alone, so the running transfer is not
                    // failed.
                    if (upload != null || download != null || preparing || picking) {
                        state(msg("doc_error", m.optString("id")).put("reason", "请先完成或取消当前文件传输"))
                        return
                    }
                    picking = true
                    DocumentTransferInfo.busy = true
                    status("请在手机系统选择器中选择要发送的文件")
                    timeout()
                    state(
                        msg("doc_picker").put(
                            "reason",
                            "请在手机画面中选择文件；未弹出时，可在亲情协助“文件”页手动选文件"
                        )
                    )
                    // Failures to launch the picker are swallowed. The two-minute timeout set
                    // above still ends the pick if no file arrives.
                    main.post {
                        try {
                            RemoteAccessibilityService.instance?.startActivity(
                                Intent(context, FilePickerActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Exception) {
                        }
                    }
                }
                "doc_begin" -> {
                    require(ready()) { "请先连接电脑并开始共享" }
                    // A busy refusal answers the request alone, so the running transfer is not
                    // failed.
                    if (upload != null || download != null || preparing || picking) {
                        state(msg("doc_error", m.optString("id")).put("reason", "请先完成或取消当前文件传输"))
                        return
                    }
                    // The id must be 32 lowercase hex characters, which is the form owns() and
                    // chunk() compare against packet headers. The hash must be 64 lowercase hex
                    // characters.
                    val id = m.getString("id")
                    require(id.matches(Regex("[a-f0-9]{32}")))
                    val size = m.getLong("size")
                    require(size in 0..LIMIT) { "单个文件最大 100 MB" }
                    val hash = m.getString("sha256")
                    require(hash.matches(Regex("[a-f0-9]{64}")))
                    val name = safeName(m.optString("name"))
                    val mime = mime(m.optString("mime"))
                    // Captured so the executor task and its posted reply can tell whether a reset
                    // happened in between.
                    val generation = epoch
                    preparing = true
                    beginInfo(name, size.toInt(), "准备接收文件")
                    timeout()
                    io.execute {
                        var created: Upload? = null
                        try {
                            // Requires room for about twice the file plus 1 MiB, since the temp
                            // copy and the published copy both exist for a while. A 10 MB file
                            // needs more than 21 MB free.
                            require(context.cacheDir.usableSpace > size * 2 + 1024 * 1024) {
                                "手机空间不足，无法接收文件"
                            }
                            val file = File.createTempFile("demo-doc-upload-", ".part", context.cacheDir)
                            val out = FileOutputStream(file)
                            val pending = Upload(id, file, out, size.toInt(), mime, hash, name)
                            created = pending
                            // Handler.post returns false when its looper is quitting. In that case
                            // nothing will adopt the file, so it is closed and deleted here.
                            val submitted = h.post {
                                if (generation != epoch) {
                                    cleanup { pending.out.close(); pending.file.delete() }
                                    return@post
                                }
                                preparing = false
                                upload = pending
                                state(msg("doc_ack", id).put("offset", 0))
                                // An empty file gets no chunks, so an empty write runs at once to
                                // verify the hash and publish.
                                if (pending.size == 0) write(pending, ByteArray(0))
                            }
                            if (!submitted) {
                                pending.out.close()
                                pending.file.delete()
                            }
                        } catch (e: Exception) {
                            try { created?.out?.close() } catch (_: Exception) {}
                            created?.file?.delete()
                            h.post {
                                if (generation == epoch) fail(e.message ?: "无法创建接收文件")
                            }
                        }
                    }
                }
                "doc_ack" -> {
                    // Only the active download's acknowledgements are handled. Messages for other
                    // ids are dropped without failing.
                    val active = download ?: return
                    if (m.optString("id") != active.id) return
                    val offset = m.getInt("offset")
                    // The ack must equal the end of the chunk just sent and move forward. For
                    // example, after a first 32768-byte chunk, sent is 32768 and only an ack of
                    // 32768 passes. An ack of 0 is allowed only for an empty file.
                    require(
                        offset == active.sent &&
                            offset >= active.offset &&
                            (offset > active.offset || active.size == 0)
                    ) { "文件分块确认位置不匹配" }
                    active.offset = offset
                    progress(offset, active.size, "发送到电脑")
                    if (offset == active.size) {
                        state(msg("doc_done", active.id).put("direction", "download").put("name", DocumentTransferInfo.name))
                        reset("文件已发送到电脑，可在网页下载保存")
                    } else {
                        timeout()
                        val generation = epoch
                        // Posting instead of calling directly keeps nextDownload out of this
                        // message's try block. The captured epoch skips the call if a reset
                        // happens before it runs.
                        h.post { if (generation == epoch) nextDownload() }
                    }
                }
                "doc_accept" -> {
                    // The peer's accept starts sending only from a fresh transfer. An empty file
                    // sends nothing and waits for an ack of 0 instead.
                    val active = download
                    if (active == null || m.optString("id") != active.id) return
                    require(active.offset == 0 && active.sent == 0)
                    if (active.size > 0) nextDownload()
                }
                "doc_cancel" -> {
                    val id = m.optString("id")
                    // An empty id cancels whatever is active. Ids that match neither transfer are
                    // ignored.
                    if (id.isEmpty() || id == upload?.id || id == download?.id) cancel()
                }
            }
        } catch (e: Exception) {
            fail(e.message ?: "文件操作失败")
        }
    }

    /**
     * Header layout is a 16-byte id, a 4-byte offset, and then 1 to CHUNK payload bytes, so valid
     * sizes run from 21 to 32788.
     */
    fun chunk(packet: ByteArray) {
        val active = upload ?: return
        try {
            require(packet.size in 21..(20 + CHUNK))
            require(packet.copyOfRange(0, 16).hex() == active.id)
            // ByteBuffer reads big-endian by default, matching the putInt used when building
            // outgoing packets.
            val offset = ByteBuffer.wrap(packet, 16, 4).int
            require(offset == active.offset) { "文件分块位置不匹配" }
            // For size 40000 at offset 32768, a payload of 7232 bytes fits but one of 7233 is
            // rejected. A chunk arriving while the previous write is still queued is also
            // rejected.
            require(!active.writing && offset + packet.size - 20 <= active.size) { "文件分块超出范围" }
            write(active, packet.copyOfRange(20, packet.size))
        } catch (e: Exception) {
            fail(e.message ?: "文件分块接收失败")
        }
    }

    /**
     * Marks the upload busy and computes its new end here, then does the disk work on the
     * executor. offset and writing change back on h, so chunk() sees a consistent state.
     */
    private fun write(active: Upload, bytes: ByteArray) {
        active.writing = true
        val generation = epoch
        val next = active.offset + bytes.size
        io.execute {
            var published: Uri? = null
            try {
                // Skips writing if a reset happened after queuing. The catch reports through fail
                // only when epoch still matches, so a stale task stays silent.
                check(generation == epoch)
                active.out.write(bytes)
                active.digest.update(bytes)
                if (next == active.size) {
                    active.out.close()
                    // The stream is closed before the digest check, so a mismatch leaves no open
                    // handle. reset deletes the temp file.
                    require(active.digest.digest().hex() == active.hash) { "文件校验失败，请重新传输" }
                    check(generation == epoch)
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, active.name)
                        put(MediaStore.Downloads.MIME_TYPE, active.mime)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/亲情协助")
                        // The entry stays hidden from other apps until IS_PENDING is set back to 0
                        // after the full copy.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: error("无法创建下载文件")
                    published = uri
                    context.contentResolver.openOutputStream(uri)!!.use { output ->
                        active.file.inputStream().use { input ->
                            val buffer = ByteArray(CHUNK)
                            // Copying stops early on reset. The check that follows then throws,
                            // and the catch deletes the partly written entry.
                            while (generation == epoch) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    check(generation == epoch)
                    context.contentResolver.update(uri, ContentValues().apply {
                        put(MediaStore.Downloads.IS_PENDING, 0)
                    }, null, null)
                }
                // Only the final write carries a URI. If a reset arrives before the posted block
                // runs, that published file is deleted rather than reported.
                val completed = if (next == active.size) published else null
                h.post {
                    if (generation != epoch) {
                        completed?.let { uri -> cleanup { context.contentResolver.delete(uri, null, null) } }
                        return@post
                    }
                    active.writing = false
                    active.offset = next
                    progress(next, active.size, "接收到手机")
                    if (next == active.size) {
                        state(msg("doc_done", active.id).put("direction", "upload").put("name", active.name)
                            .put("reason", "已保存到手机 下载/亲情协助/${active.name}"))
                        reset("已保存到 下载/亲情协助/${active.name}")
                    } else {
                        timeout()
                        state(msg("doc_ack", active.id).put("offset", next))
                    }
                }
            } catch (e: Exception) {
                // Removes a half-published entry on any failure after the insert, including a
                // stale-epoch check.
                published?.let { uri ->
                    try { context.contentResolver.delete(uri, null, null) } catch (_: Exception) {}
                }
                h.post { if (generation == epoch) fail(e.message ?: "文件保存失败，请检查手机空间") }
            }
        }
    }

    /**
     * Ignores a selection from an older generation. Other refusals call fail, which also resets
     * and reports.
     */
    fun selected(uri: Uri, expectedGeneration: Int) {
        if (expectedGeneration != epoch) return
        if (!ready()) {
            fail("请先在电脑打开控制页并连接手机")
            return
        }
        if (upload != null || download != null || preparing) {
            fail("请先完成或取消当前文件传输")
            return
        }
        picking = false
        preparing = true
        val generation = epoch
        beginInfo("正在读取所选文件", 0, "正在准备手机文件…")
        timeout()
        io.execute {
            var copied: File? = null
            try {
                var nativeName = "手机文件.bin"
                var size = -1L
                // The provider's size is advisory. If it is missing, size stays -1 and passes the
                // first check, and the byte count during the copy enforces the limit.
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        nativeName = safeName(cursor.getString(0).orEmpty())
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
                // Rejects a known-too-large file before copying anything.
                require(size <= LIMIT) { "单个文件最大 100 MB" }
                val sourceMime = mime(context.contentResolver.getType(uri).orEmpty())
                val file = File.createTempFile("demo-doc-download-", ".part", context.cacheDir)
                copied = file
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(CHUNK)
                        while (generation == epoch) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            require(total <= LIMIT) { "单个文件最大 100 MB" }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                    }
                }
                // A random UUID without dashes is 32 lowercase hex characters, the same id form
                // that doc_begin requires.
                val id = UUID.randomUUID().toString().replace("-", "")
                val hash = digest.digest().hex()
                val submitted = h.post {
                    if (generation != epoch) {
                        cleanup { file.delete() }
                        return@post
                    }
                    preparing = false
                    download = Download(id, file, total)
                    beginInfo(nativeName, total, "准备发送到电脑")
                    timeout()
                    state(msg("doc_begin", id).put("name", nativeName).put("mime", sourceMime)
                        .put("size", total).put("sha256", hash))
                }
                if (!submitted) file.delete()
            } catch (e: Exception) {
                copied?.delete()
                h.post { if (generation == epoch) fail(e.message ?: "无法读取所选文件") }
            }
        }
    }

    /**
     * Reads one chunk at the acknowledged offset on the executor and sends it from h. The reading
     * flag prevents a duplicate read if nextDownload is called again before the post.
     */
    private fun nextDownload() {
        val active = download ?: return
        if (active.reading) return
        active.reading = true
        val generation = epoch
        val offset = active.offset
        io.execute {
            try {
                // A 70000-byte file goes out as chunks of 32768, 32768 and 4464 bytes.
                val count = minOf(CHUNK, active.size - offset)
                val data = ByteArray(count)
                RandomAccessFile(active.file, "r").use { input ->
                    input.seek(offset.toLong())
                    input.readFully(data)
                }
                val packet = ByteBuffer.allocate(20 + count).apply {
                    put(active.id.unhex()); putInt(offset); put(data)
                }.array()
                h.post {
                    // The extra identity check drops a chunk whose download was replaced, even if
                    // the epoch matched.
                    if (generation == epoch && download === active) {
                        active.reading = false
                        active.sent = offset + count
                        // sent is recorded before sending, so the following doc_ack can be matched
                        // against it.
                        if (!sendChunk(packet)) {
                            fail("网络繁忙，请重新发送文件")
                        } else {
                            timeout()
                        }
                    }
                }
            } catch (e: Exception) {
                h.post { if (generation == epoch) fail(e.message ?: "文件读取失败") }
            }
        }
    }
}
