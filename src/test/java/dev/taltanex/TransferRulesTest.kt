package dev.taltanex

import dev.taltanex.stubs.Phone
import dev.taltanex.stubs.sha256
import dev.taltanex.stubs.unhex
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the transfers and the session rest on: limits, chunk order, acks, picks and video.
 */
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    private val folder: File = Files.createTempDirectory("rules").toFile()
    private lateinit var phone: Phone
    /**
     * A getter, so it always follows the Phone built for the current test.
     */
    private val computer get() = phone.computer
    /**
     * 32 hex digits, so 16 bytes, which matches the transfer-id field of the chunk headers built
     * below.
     */
    private val id = "ab".repeat(16)

    @Before
    fun start() {
        phone = Phone(folder, print = {}).started()
    }

    @After
    fun stop() = phone.close()

    /** The phone's reason on the last message of a type, once it arrives. */
    private fun reason(type: String, op: String? = null): String {
        // The wait can match on op, but the reason is read from the last message of the type
        // alone.
        assertTrue(phone.until { computer.heard.any { it.optString("type") == type && (op == null || it.optString("op") == op) } })
        return computer.heard.last { it.optString("type") == type }.optString("reason")
    }

    private fun begin(type: String, size: Long, mime: String = "image/png") = computer.control(JSONObject().put("type", type)
        .put("id", id).put("size", size).put("mime", mime).put("sha256", "cd".repeat(32)))

    @Test
    fun legacyLimitsAndChunkOrder() {
        // 21L shl 20 is 22,020,096 bytes, one MiB above the image limit.
        begin("file_begin", 21L shl 20)
        assertEquals("单张图片最大 20 MB", reason("file_error"))
        computer.heard.clear()
        begin("file_begin", 10, mime = "image/bmp")
        assertEquals("支持 JPG、PNG、WebP 和 GIF 图片", reason("file_error"))
        computer.heard.clear()
        // (100L shl 20) + 1 is 104,857,601 bytes, one byte above the document limit.
        begin("doc_begin", (100L shl 20) + 1)
        assertEquals("单个文件最大 100 MB", reason("doc_error"))
        begin("file_begin", 100)
        assertTrue(phone.until { computer.heard.any { it.optString("type") == "file_ack" } })
        // A legacy chunk is 16 bytes of id, a 4-byte offset, then data. Offset 10 with nothing
        // received yet gives the position error.
        computer.send(4, ByteBuffer.allocate(30).put(unhex(id)).putInt(10).array())
        assertEquals("图片分块位置不匹配", reason("file_error"))
    }

    /**
     * routeEpoch 7 and route "wss" are fixed, so chunk headers must carry epoch 7.
     */
    private fun v2(op: String, transferId: String = id) = JSONObject().put("type", "file_v2").put("v", 2).put("sessionId", computer.sessionId)
        .put("transferId", transferId).put("routeEpoch", 7).put("route", "wss").put("op", op)

    @Test
    fun fileV2BeginChunkAndAckRules() {
        // chunkBytes 512 is refused; the same begin with 4096 is accepted next.
        computer.control(v2("begin").put("kind", "document").put("fileSize", 100).put("checksum", "cd".repeat(32)).put("chunkBytes", 512))
        assertEquals("文件信息或通道无效", reason("file_v2", "failure"))
        computer.heard.clear()
        computer.control(v2("begin").put("kind", "document").put("fileSize", 100).put("checksum", "cd".repeat(32)).put("chunkBytes", 4096))
        assertTrue(phone.until { computer.heard.any { it.optString("op") == "ack" } })
        val payload = ByteArray(50)
        // The 88-byte header holds a 4-byte magic, 16-byte session, 4-byte epoch, 16-byte transfer
        // id, 4-byte index, 8-byte offset, 4-byte length and 32-byte payload hash.
        val chunk = { index: Int, offset: Long, hash: ByteArray -> ByteBuffer.allocate(88 + 50).putInt(0x4F4C4632).put(unhex(computer.sessionId))
            .putInt(7).put(unhex(id)).putInt(index).putLong(offset).putInt(50).put(hash).put(payload).array() }
        // A zero hash field does not match the payload's SHA-256, so the chunk fails its check.
        computer.send(4, chunk(0, 0, ByteArray(32)))
        assertEquals("文件分块校验失败", reason("file_v2", "failure"))
        computer.heard.clear()
        computer.control(v2("begin", "ef".repeat(16)).put("kind", "document").put("fileSize", 100).put("checksum", "cd".repeat(32)).put("chunkBytes", 4096))
        assertTrue(phone.until { computer.heard.any { it.optString("op") == "ack" } })
        // The hash is now correct, and byte 24 (4 + 16 + 4) onward is overwritten with the new
        // transfer id. Only index 1, where 0 is expected, is wrong.
        computer.send(4, ByteBuffer.wrap(chunk(1, 0, unhex(sha256(payload)))).put(24, unhex("ef".repeat(16))).array())
        assertEquals("文件分块上下文、窗口或位置无效", reason("file_v2", "failure"))
        // A phone send: the computer's window must hold two chunks.
        computer.heard.clear()
        phone.phoneFile(Phone.sample(File(folder, "w.bin"), "bytes", 3_000_000))
        phone.tap("选择文件")
        assertTrue(phone.until { computer.heard.any { it.optString("op") == "begin" } })
        val begin = computer.heard.first { it.optString("op") == "begin" }
        // transferId and routeEpoch are copied from the phone's begin, so only the 1000-byte
        // window is off.
        computer.control(v2("ack", begin.getString("transferId")).put("routeEpoch", begin.getLong("routeEpoch")).put("offset", 0).put("windowBytes", 1000))
        assertEquals("文件累计确认不匹配", reason("file_v2", "failure"))
    }

    @Test
    fun picksGoToWhoAskedAndStaleOrClosedPickersSendNothing() {
        // The picker returns no choice, so the computer's document pick ends as picker_cancelled.
        phone.noChoice()
        computer.pick("document")
        assertEquals("已取消选择文件", reason("file_v2", "picker_cancelled"))
        // The document picker opens, the computer cancels, then the user's late choice is dropped.
        computer.pick("doc")
        assertTrue(phone.until { computer.heard.any { it.optString("type") == "doc_picker" } })
        // The always-false condition just waits 500 ms for the picker to open.
        phone.until(500) { false }
        computer.control(JSONObject().put("type", "doc_cancel").put("id", ""))
        phone.phoneFile(Phone.sample(File(folder, "late.bin"), "bytes", 10))
        // Waits 2 s, then checks that neither a legacy doc_begin nor a v2 begin was sent for the
        // late choice.
        phone.until(2_000) { false }
        assertTrue(computer.heard.none { it.optString("type") == "doc_begin" || it.optString("op") == "begin" })
    }

    @Test
    fun aBusyPhoneRefusesPicksAndBeginsWithoutStoppingItsOwn() {
        computer.pick("document")
        // The first pick is still open, so the second one is refused.
        computer.pick("document")
        assertEquals("请先完成或取消当前文件传输", reason("file_v2", "failure"))
        computer.control(v2("begin").put("kind", "document").put("fileSize", 100).put("checksum", "cd".repeat(32)).put("chunkBytes", 4096))
        assertTrue(phone.until { computer.heard.any { it.optString("reason") == "已有文件正在传输" } })
        phone.phoneFile(Phone.sample(File(folder, "p.bin"), "bytes", 1000))
        // The pick that stayed open still completes and is saved by the computer.
        assertTrue(phone.until { computer.saved.isNotEmpty() })
        computer.sendLegacy("doc", Phone.sample(File(folder, "q.bin"), "bytes", 300_000))
        // A doc pick during the 300,000-byte legacy download is refused, yet the download still
        // reaches doc_done.
        computer.pick("doc")
        assertEquals("请先完成或取消当前文件传输", reason("doc_error"))
        assertTrue(phone.until { computer.heard.any { it.optString("type") == "doc_done" } })
    }

    @Test
    fun videoFrameRulesEndTheP2pRoute() {
        // Builds an access unit of the given size: a type byte, a 16-bit width, height 240, then
        // zero padding.
        val au = { type: Int, width: Int, size: Int -> ByteBuffer.allocate(size).put(type.toByte()).putShort(width.toShort()).putShort(240).array() }
        for ((frame, why) in listOf(au(1, 320, 21) to "RTC 视频封装失败", au(0, 320, 100) to "RTC 视频封装失败", au(1, 320, 300_000) to "RTC 帧超过缓冲预算")) {
            computer.rtc()
            assertTrue(phone.until { computer.browser?.route == "p2p" })
            // Records the drop counter and clears the detail, so the checks see only this frame's
            // outcome.
            val dropped = SessionInfo.dropped
            SessionInfo.detail = ""
            RelayService.instance!!.video(frame)
            // Exactly one drop is expected for each frame.
            assertTrue(why, phone.until { SessionInfo.dropped == dropped + 1 })
            assertTrue(why, SessionInfo.detail.contains(why))
        }
    }
}
