/*
 * Moves images in both directions between a remote peer and the phone using a chunked protocol.
 * JSON control messages arrive through command, and binary upload chunks arrive through chunk;
 * every status goes back through the state callback. Uploads are staged in a cache file, hashed,
 * checked by decoding their bounds, then copied into the shared Pictures collection on a
 * single-thread executor. Downloads are staged and hashed by selected, then sent one chunk per
 * acknowledgement. Only one transfer exists at a time, and reset bumps an epoch so that stale
 * background work and posted callbacks discard themselves.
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
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Background work never touches upload, download or preparing directly; it posts back to h, so
 * these fields stay on h's thread as long as callers use that thread too.
 */
class ImageTransfers(
    private val context: Context,
    private val h: Handler,
    private val state: (JSONObject) -> Unit,
    private val sendChunk: (ByteArray) -> Boolean,
    private val ready: () -> Boolean
) {
    /**
     * offset counts bytes received so far, and digest is fed as each chunk arrives, so the final
     * hash needs no second read of the file.
     */
    private data class Upload(
        val id: String, val file: File, val out: FileOutputStream, val size: Int,
        val mime: String, val hash: String, val name: String, val wechat: Boolean = false,
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256"), var offset: Int = 0
    )
    /**
     * offset is the last acknowledged byte count and sent is the end of the chunk last handed to
     * sendChunk, so at most one chunk is ever unacknowledged.
     */
    private data class Download(val id: String, val file: File, val size: Int, var offset: Int = 0, var sent: Int = 0)

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the io thread reads it to detect a reset that happened while it was
     * working.
     */
    @Volatile private var epoch = 0
    private var upload: Upload? = null
    private var download: Download? = null
    /**
     * Covers the gaps where neither upload nor download is enough to block a new transfer, such as
     * staging a picked image.
     */
    private var preparing = false
    private var timer: Runnable? = null
    fun generation() = epoch
    fun destroy() { reset(); io.shutdownNow() }
    /**
     * Reports a dismissed picker only when nothing is in flight, so it cannot overwrite an active
     * transfer's status.
     */
    fun pickerCancelled() { if (!preparing && upload == null && download == null) state(JSONObject().put("type", "file_cancelled").put("id", "").put("reason", "已取消选图")) }

    fun command(m: JSONObject) {
        val id = m.optString("id")
        // Any failed require, getInt or getString falls to the catch below, which reports
        // file_error and resets the active transfer.
        try { when (m.optString("type")) {
            "file_begin" -> {
                // This rejection returns before reset, so the transfer already running is left
                // intact.
                if (upload != null || download != null || preparing) { state(JSONObject().put("type", "file_error").put("id", id).put("reason", "已有图片正在传输")); return }
                // 32 lowercase hex characters equal the 16 id bytes that prefix every chunk.
                require(Regex("[a-f0-9]{32}").matches(id)); val size = m.getInt("size")
                require(size in 1..LIMIT) { "单张图片最大 20 MB" }; val mime = m.getString("mime")
                require(mime in setOf("image/jpeg", "image/png", "image/webp", "image/gif")) { "支持 JPG、PNG、WebP 和 GIF 图片" }
                val hash = m.getString("sha256"); require(Regex("[a-f0-9]{64}").matches(hash)); val part = File.createTempFile("relay-upload-", ".part", context.cacheDir)
                // The name is cut to 120 characters; action "wechat" selects the sharing path
                // after the save.
                upload = Upload(id, part, FileOutputStream(part), size, mime, hash, m.optString("name").take(120), m.optString("action") == "wechat"); timeout(id)
                state(JSONObject().put("type", "file_ack").put("id", id).put("offset", 0))
            }
            "file_ack" -> download?.takeIf { id == it.id }?.let {
                // Example: size 70000 gives chunk ends at 32768, 65536 and 70000; an ack of 32768
                // while sent is 65536 fails the transfer.
                val offset = m.getInt("offset"); require(offset == it.sent && offset > it.offset) { "图片分块确认位置不匹配" }; it.offset = offset
                // The next chunk is posted with the current epoch, so a cancel arriving in between
                // suppresses it.
                if (offset == it.size) { state(JSONObject().put("type", "file_done").put("id", id).put("direction", "download")); reset() }
                else { timeout(id); val token = epoch; h.post { if (token == epoch) sendNextDownload() } }
            }
            "file_accept" -> download?.takeIf { id == it.id }?.let { require(it.offset == 0 && it.sent == 0); sendNextDownload() }
            "file_cancel" -> if (id.isEmpty() || id == upload?.id || id == download?.id) { reset(); state(JSONObject().put("type", "file_cancelled").put("id", id)) }
            "file_pick" -> {
                // The picker is started on the main looper through the accessibility service; if
                // that fails, nothing more is reported because the prompt has already gone out.
                if (upload != null || download != null || preparing) state(JSONObject().put("type", "file_error").put("id", id).put("reason", "请先完成或取消当前图片传输"))
                else { state(JSONObject().put("type", "file_picker").put("id", "").put("reason", "请在共享画面中选择图片；若未弹出，点手机通知中的“选择图片”")); main.post { try { RemoteAccessibilityService.instance?.startActivity(Intent(context, ImagePickerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {} } }
            }
        } } catch (e: Exception) { fail(id, e.message ?: "图片操作失败") }
    }

    fun chunk(data: ByteArray) {
        // Chunks that arrive with no upload active are dropped silently.
        val current = upload ?: return
        try {
            // Chunk layout: 16-byte transfer id, 4-byte offset, then the payload
            require(data.size in 21..CHUNK + 20); require(data.copyOfRange(0, 16).hex() == current.id) { "图片标识不匹配" }
            // Size must be 21 to 32788 bytes; ByteBuffer reads the offset big-endian.
            val offset = ByteBuffer.wrap(data, 16, 4).int; val length = data.size - 20
            // The offset must equal the bytes already received, so any duplicate or gap fails, and
            // no chunk may run past the declared size.
            require(offset == current.offset && offset + length <= current.size) { "图片分块位置不匹配" }
            current.out.write(data, 20, length); current.digest.update(data, 20, length); current.offset += length; timeout(current.id)
            // Each ack tells the sender where to continue.
            if (current.offset < current.size) { state(JSONObject().put("type", "file_ack").put("id", current.id).put("offset", current.offset)); return }
            current.out.close()
            // The stream is closed before checking, and the whole-file hash must match the
            // declared one.
            require(current.digest.digest().hex() == current.hash) { "图片校验失败，请重新上传" }
            // upload stays set until reset; the timer is cancelled because the gallery save is not
            // time-limited.
            preparing = true; timer?.let(h::removeCallbacks); val token = epoch
            io.execute {
                var gallery: Uri? = null
                try {
                    // The decoded type must match the declared MIME; each epoch check aborts the
                    // save if a cancel or failure reset the transfer meanwhile.
                    require(imageType(current.file) == current.mime) { "图片内容与文件类型不匹配" }; check(token == epoch)
                    val extension = when (current.mime) { "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; else -> "gif" }
                    val name = "TaltaNex_${System.currentTimeMillis()}_${current.id.take(6)}.$extension"
                    // IS_PENDING 1 keeps the entry hidden until the copy is complete.
                    val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name); put(MediaStore.Images.Media.MIME_TYPE, current.mime); put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TaltaNex"); put(MediaStore.Images.Media.IS_PENDING, 1) }
                    // The URI is remembered so the catch block can remove a partly written entry.
                    val resolver = context.contentResolver; val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("无法写入手机相册"); gallery = target
                    resolver.openOutputStream(target)!!.use { output -> current.file.inputStream().use { input -> input.copyTo(output) } }; check(token == epoch)
                    // Clearing IS_PENDING publishes the finished image.
                    val ready = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }; resolver.update(target, ready, null, null)
                    h.post { if (token == epoch) {
                        // The input method and activity launches run on the main looper, and the
                        // result hops back to h.
                        if (current.wechat) main.post {
                            if (token != epoch) return@post
                            // First tries to insert the image into the connected input method,
                            // then falls back to a share activity through the accessibility
                            // service, and otherwise reports that the image was only saved.
                            val inputConnected = RelayInputMethodService.instance?.insertImage(target, current.mime) == true
                            val status = when {
                                inputConnected -> "图片已交给当前微信输入框，请查看微信的预览或发送结果"
                                else -> RemoteAccessibilityService.instance?.let { service ->
                                    try { service.startActivity(Intent(context, ImageShareActivity::class.java).setDataAndType(target, current.mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); "已请求打开微信分享页，请在共享画面选联系人并确认发送" }
                                    catch (_: Exception) { "无法打开微信分享，请从手机 TaltaNex 相册选图" }
                                } ?: "图片已保存；请开启手机远程操作后使用微信分享，或从 TaltaNex 相册选图"
                            }
                            h.post { if (token == epoch) { state(JSONObject().put("type", "file_done").put("id", current.id).put("direction", "upload").put("name", name).put("reason", status).put("wechat", true).put("inserted", inputConnected)); reset() } }
                        }
                        else { state(JSONObject().put("type", "file_done").put("id", current.id).put("direction", "upload").put("name", name).put("reason", "已保存到手机相册 TaltaNex；返回微信点＋→相册，选图发送")); reset() }
                    } }
                } catch (e: Exception) {
                    // Errors while deleting are ignored so the failure report still goes out; the
                    // finally block always removes the temp file.
                    try { gallery?.let { context.contentResolver.delete(it, null, null) } } catch (_: Exception) {}
                    h.post { if (token == epoch) fail(current.id, "图片未能保存到相册，请检查空间或更换图片") }
                } finally { current.file.delete() }
            }
        } catch (e: Exception) { fail(current.id, e.message ?: "图片接收失败") }
    }

    fun selected(uri: Uri) {
        // Refuses when ready reports no connected peer.
        if (!ready()) { state(JSONObject().put("type", "file_error").put("id", "").put("reason", "请先连接电脑控制页")); return }
        if (upload != null || download != null || preparing) { state(JSONObject().put("type", "file_error").put("id", "").put("reason", "已有图片正在传输")); return }
        preparing = true; val token = epoch
        // The image is staged first so that its size and hash are known before the offer, and so
        // chunks can be reread by offset later.
        io.execute { val part = File.createTempFile("relay-download-", ".part", context.cacheDir); try {
            var name = "手机图片"; context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) name = it.getString(0).orEmpty().take(120) }
            var size = 0; val digest = MessageDigest.getInstance("SHA-256")
            context.contentResolver.openInputStream(uri)!!.use { input -> part.outputStream().use { output ->
                val buffer = ByteArray(CHUNK)
                // The epoch is checked on each block, and the 20 MB cap is checked as size grows,
                // so an oversized image stops there instead of being read to the end.
                while (true) { val read = input.read(buffer); if (read < 0) break; check(token == epoch); size += read; require(size <= LIMIT) { "单张图片最大 20 MB" }; output.write(buffer, 0, read); digest.update(buffer, 0, read) }
            } }
            // Empty input fails; the UUID without dashes gives a 32-hex id in the same form
            // uploads require.
            require(size > 0); val mime = imageType(part); val hash = digest.digest().hex(); val id = UUID.randomUUID().toString().replace("-", "")
            // A stale result deletes its file; otherwise file_begin is offered and the peer
            // answers with file_accept.
            h.post { if (token != epoch) { part.delete(); return@post }; preparing = false; download = Download(id, part, size); timeout(id); state(JSONObject().put("type", "file_begin").put("id", id).put("size", size).put("name", name).put("mime", mime).put("sha256", hash)) }
        } catch (e: Exception) { part.delete(); h.post { if (token == epoch) fail("", e.message ?: "无法读取所选图片") } } }
    }

    /**
     * Example: size 70000 with offset 65536 sends length 4464 in a 4484-byte payload.
     */
    private fun sendNextDownload() = download?.let { current ->
        try {
            val length = minOf(CHUNK, current.size - current.offset); val bytes = ByteArray(length)
            // Each chunk is reread from disk, so only one chunk is held in memory.
            RandomAccessFile(current.file, "r").use { it.seek(current.offset.toLong()); it.readFully(bytes) }
            val payload = ByteBuffer.allocate(20 + length).put(current.id.unhex()).putInt(current.offset).put(bytes).array()
            // If sendChunk returns false, the transfer fails; recording sent lets the next ack be
            // validated.
            check(sendChunk(payload)) { "网络繁忙，请重新传图" }; current.sent = current.offset + length; timeout(current.id)
        } catch (e: Exception) { fail(current.id, e.message ?: "图片发送失败") }
    }

    /**
     * Only bounds are decoded; the Long product avoids overflow, so 8000x5000 passes and 8001x5000
     * is rejected.
     */
    private fun imageType(file: File): String { val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.path, options); require(options.outWidth > 0 && options.outHeight > 0 && options.outWidth.toLong() * options.outHeight <= 40000000L) { "图片无效或超过 4000 万像素" }; val mime = options.outMimeType.orEmpty(); require(mime in setOf("image/jpeg", "image/png", "image/webp", "image/gif")) { "支持 JPG、PNG、WebP 和 GIF 图片" }; return mime }
    private fun fail(id: String, reason: String) { state(JSONObject().put("type", "file_error").put("id", id).put("reason", reason)); reset() }
    /**
     * A single timer is replaced on every progress step and fires after 60 seconds without one.
     */
    private fun timeout(id: String) { timer?.let(h::removeCallbacks); val v = Runnable { fail(id, "图片传输等待超时，请重试；屏幕共享继续") }; timer = v; h.postDelayed(v, 60_000) }
    /**
     * The epoch is bumped first, so every pending token check fails before the files are deleted.
     */
    fun reset() { epoch++; timer?.let(h::removeCallbacks); timer = null; try { upload?.out?.close() } catch (_: Exception) {}; upload?.file?.delete(); download?.file?.delete(); upload = null; download = null; preparing = false }

    /**
     * CHUNK is 32 KiB of payload per frame; LIMIT is 20971520 bytes.
     */
    companion object { const val CHUNK = 32_768; const val LIMIT = 20 * 1024 * 1024 }
}
