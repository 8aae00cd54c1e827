package dev.taltanex

import android.content.Context
import android.content.Intent
import dev.taltanex.stubs.MediaStoreStub
import dev.taltanex.stubs.Phone
import dev.taltanex.stubs.sha256
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One test for each thing the user does, run as the user runs it: MainActivity starts
 * RelayService against the relay and computer stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class EndToEndTest {
    private val folder: File = Files.createTempDirectory("phone").toFile()
    private lateinit var phone: Phone
    private val computer get() = phone.computer

    @Before
    fun start() {
        phone = Phone(folder, print = {}).started()
    }

    @After
    fun stop() = phone.close()

    private fun sample(name: String, type: String, n: Int) = Phone.sample(File(folder, name), type, n)

    private fun heard(type: String, op: String? = null) = phone.until {
        computer.heard.any { it.optString("type") == type && (op == null || it.optString("op") == op) }
    }

    private fun said(type: String, op: String? = null): JSONObject =
        computer.heard.last { it.optString("type") == type && (op == null || it.optString("op") == op) }

    /** The phone's published copy of a file, by its folder under the phone's storage. */
    private fun published(path: String) = MediaStoreStub.rows.values.map { it.file }.filter { it.parentFile.path.endsWith(path) }

    /** The computer asks for a file, the phone user picks this one, and the computer saves it. */
    private fun pickedReachesTheComputer(file: File, kind: String) {
        phone.phoneFile(file)
        computer.pick(kind)
        assertTrue(phone.until { computer.saved.isNotEmpty() })
        assertEquals(sha256(file.readBytes()), sha256(computer.saved.single().readBytes()))
    }

    @Test
    fun startPairsWithWhatWasTyped() {
        assertEquals(computer.token, SessionInfo.token)
        assertEquals(computer.secret, SessionInfo.secret)
        assertEquals("已与电脑配对，正在协助", SessionInfo.detail)
        phone.startAssist(token = "wrong")
        assertTrue(phone.until { SessionInfo.state == SessionState.ERROR })
        assertTrue(SessionInfo.detail.contains("401"))
    }

    @Test
    fun imagesToThePhoneAreSavedAndHandedToWeChat() {
        val png = sample("a.png", "png", 40)
        val jpg = sample("b.jpg", "jpg", 60)
        computer.sendLegacy("file", png)
        assertTrue(heard("file_done"))
        computer.sendLegacy("file", jpg, wechat = true)
        assertTrue(phone.until { computer.heard.count { it.optString("type") == "file_done" } == 2 })
        assertEquals(listOf(sha256(png.readBytes()), sha256(jpg.readBytes())), published("Pictures/TaltaNex").map { sha256(it.readBytes()) })
        val share = phone.shares.single()
        assertEquals("com.tencent.mm", share.`package`)
        assertEquals("image/jpeg", share.type)
        assertTrue(said("file_done").getBoolean("wechat"))
        // With the app's keyboard on a chat input that takes images, the image goes into it.
        phone.keyboard()
        computer.sendLegacy("file", jpg, wechat = true)
        assertTrue(phone.until { computer.heard.count { it.optString("type") == "file_done" } == 3 })
        assertTrue(said("file_done").getBoolean("inserted"))
        assertEquals(1, phone.shares.size)
    }

    @Test
    fun imagePickedOnThePhoneReachesTheComputer() {
        pickedReachesTheComputer(sample("c.png", "png", 30), "file")
        assertEquals("download", said("file_done").getString("direction"))
    }

    @Test
    fun documentToThePhoneIsSavedInDownloads() {
        val doc = sample("report.bin", "bytes", 70_000)
        computer.sendLegacy("doc", doc)
        assertTrue(heard("doc_done"))
        assertEquals(sha256(doc.readBytes()), sha256(published("Download/亲情协助").single().readBytes()))
    }

    @Test
    fun documentPickedOnThePhoneReachesTheComputer() {
        pickedReachesTheComputer(sample("notes.bin", "bytes", 40_000), "doc")
    }

    @Test
    fun fileV2ToThePhoneInBothHashModes() {
        val doc = sample("big.bin", "bytes", 300_000)
        val png = sample("v.png", "png", 50)
        computer.sendV2(doc, "document", streaming = false)
        assertTrue(heard("file_v2", "complete"))
        computer.sendV2(png, "image", streaming = true)
        assertTrue(phone.until { published("Pictures/TaltaNex").isNotEmpty() && computer.heard.count { it.optString("op") == "complete" } == 2 })
        assertEquals(sha256(doc.readBytes()), sha256(published("Download/亲情协助").single().readBytes()))
        assertEquals(sha256(png.readBytes()), sha256(published("Pictures/TaltaNex").single().readBytes()))
    }

    @Test
    fun fileV2FromThePhoneWhenAskedAndWhenTheUserPicks() {
        val first = sample("one.bin", "bytes", 100_000)
        val second = sample("two.jpg", "jpg", 40)
        phone.phoneFile(first)
        computer.pick("document")
        assertTrue(phone.until { computer.saved.size == 1 && !DocumentTransferInfo.busy })
        phone.phoneFile(second)
        phone.tap("选择文件")
        assertTrue(phone.until { computer.saved.size == 2 })
        assertEquals(listOf(first, second).map { sha256(it.readBytes()) }, computer.saved.map { sha256(it.readBytes()) })
        assertEquals("document", said("file_v2", "begin").getString("kind"))
    }

    @Test
    fun transfersStopOnCancelClosedPickerRevokeAndTimeout() {
        val big = sample("huge.bin", "bytes", 30_000_000)
        computer.sendV2(big, "document", streaming = false)
        computer.cancel()
        assertTrue(phone.until { DocumentTransferInfo.message == "对方已取消传输" })
        phone.noChoice()
        computer.pick("doc")
        assertTrue(heard("doc_cancelled"))
        computer.sendV2(big, "document", streaming = false)
        assertTrue(phone.until { DocumentTransferInfo.busy })
        computer.permission(false)
        assertTrue(heard("file_v2", "failure"))
        assertEquals("文件传输许可已撤销或租约已到期", said("file_v2", "failure").getString("reason"))
        computer.permission(true)
        computer.control(JSONObject().put("type", "doc_begin").put("id", "ab".repeat(16)).put("size", 10).put("sha256", "cd".repeat(32)))
        assertTrue(heard("doc_ack"))
        phone.until(1_000) { false }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(121))
        assertTrue(heard("doc_error"))
        assertTrue(said("doc_error").getString("reason").contains("超时"))
    }

    @Test
    fun thePhoneUserCancels() {
        computer.sendV2(sample("h.bin", "bytes", 30_000_000), "document", streaming = false)
        assertTrue(phone.until { DocumentTransferInfo.busy })
        phone.tap("取消传输")
        assertTrue(heard("file_v2", "cancel"))
        assertEquals("已取消文件传输", DocumentTransferInfo.message)
    }

    @Test
    fun fileV2OverP2pEachWayThenBackToTheRelay() {
        computer.rtc()
        assertTrue(phone.until { computer.browser?.route == "p2p" })
        val doc = sample("p.bin", "bytes", 200_000)
        computer.sendV2(doc, "document", streaming = false)
        assertTrue(phone.until { computer.heard.any { it.optString("op") == "complete" && it.optString("route") == "p2p" } })
        phone.phoneFile(doc)
        computer.pick("document")
        assertTrue(phone.until { computer.saved.size == 1 })
        assertEquals("p2p", said("file_v2", "begin").getString("route"))
        computer.browser!!.fallback()
        assertTrue(phone.until { SessionInfo.detail.contains("电脑已退回云端中继") })
        computer.sendV2(doc, "document", streaming = false, route = "wss")
        assertTrue(phone.until { computer.heard.count { it.optString("op") == "complete" } == 2 })
        assertEquals("wss", said("file_v2", "complete").getString("route"))
    }

    @Test
    fun anExpiredLeaseFallsBackToTheRelay() {
        computer.rtc()
        assertTrue(phone.until { computer.browser?.route == "p2p" })
        computer.browser!!.renewing = false
        computer.browser!!.ttl = 2_000
        computer.browser!!.grant()
        assertTrue(phone.until { SessionInfo.detail.contains("RTC 授权/连接超时") })
    }

    @Test
    fun videoGoesOverTheRelayThenOverP2p() {
        val before = SessionInfo.bytes
        phone.frames(2, 320, 240, 5_000)
        assertTrue(phone.until { computer.frames.size == 2 })
        computer.rtc()
        assertTrue(phone.until { computer.browser?.route == "p2p" })
        phone.frames(1, 640, 480, 40_000)
        assertTrue(phone.until { computer.frames.size == 3 })
        assertEquals(listOf("video wss: frame 1 type 1 320x240 5013 bytes", "video wss: frame 2 type 0 320x240 5013 bytes",
            "video p2p: frame 1 type 1 640x480 40013 bytes in 4 fragments"), computer.frames)
        assertEquals(SessionState.STREAMING, SessionInfo.state)
        assertEquals(50_039L, SessionInfo.bytes - before)
    }

    @Test
    fun anInterruptedSaveIsRemovedAtTheNextStart() {
        phone.crash()
        assertEquals(1, MediaStoreStub.rows.size)
        phone.startAssist()
        val record = phone.app.getSharedPreferences("file-pending-saves", Context.MODE_PRIVATE)
        assertTrue(phone.until { MediaStoreStub.rows.isEmpty() && record.getStringSet("uris", null)!!.isEmpty() })
    }

    @Test
    fun pickerOpensTheSystemPicker() {
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals("image/*", request.type)
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE))
    }
}
