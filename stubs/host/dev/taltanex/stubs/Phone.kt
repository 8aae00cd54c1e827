// Stand-in for the phone around the app, which Robolectric does not provide: the system that
// starts and stops services and activities, the system picker (answers each picker with the next
// phone file it was given, or no choice), the share target, WeChat's chat input, the screen
// encoder, and the phone user's taps. main() runs it under Robolectric with the relay and computer stand-ins and a
// console on stdin; tests drive the same Phone.
package dev.taltanex.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.taltanex.FilePickerActivity
import dev.taltanex.ImagePickerActivity
import dev.taltanex.ImageShareActivity
import dev.taltanex.MainActivity
import dev.taltanex.RelayInputMethodService
import dev.taltanex.RelayService
import dev.taltanex.RemoteAccessibilityService
import dev.taltanex.SessionInfo
import dev.taltanex.SessionState
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity

class Phone(folder: File, private val print: (String) -> Unit = ::println) {
    /** When anything was last printed; the console waits for a quiet second between lines. */
    @Volatile private var printedAt = System.currentTimeMillis()
    val app: Application = RuntimeEnvironment.getApplication()
    val computer = Computer("token-" + hex(ByteArray(4).also { java.security.SecureRandom().nextBytes(it) }),
        hex(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }), File(folder, "computer"), ::say)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    var service: ServiceController<RelayService>? = null
    private var keyboard: ServiceController<RelayInputMethodService>? = null
    private val answers = ArrayDeque<Uri?>()
    private val pickers = ArrayDeque<Pair<Activity, ShadowActivity.IntentForResult>>()
    val shares = ArrayList<Intent>()
    private var clock = System.nanoTime()
    private var shown = ""
    private var lastSize = ""

    init {
        MediaStoreStub.folder = File(folder, "phone")
        MediaStoreStub.rows.clear()
        MediaStoreStub.print = ::say
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        computer.start()
    }

    fun say(line: String) { printedAt = System.currentTimeMillis(); print(line) }

    /**
     * One step of the phone: its clock follows real time, its main looper runs, the system
     * answers what the app started, and a changed status line is printed.
     */
    fun pump() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        system()
        val text = views<TextView>().last().text.toString()
        if (text != shown) { shown = text; say("phone screen: ${text.replace("\n", " | ")}") }
    }

    /** Pumps until the condition holds; false when it did not within the time. */
    fun until(millis: Long = 30_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            pump()
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    private fun system() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (service == null) service = Robolectric.buildService(RelayService::class.java, intent).create()
            service!!.withIntent(intent).startCommand(0, 1)
        }
        if (shadow.nextStoppedService != null) { service?.destroy(); service = null }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            when (intent.component?.className) {
                ImagePickerActivity::class.java.name -> picker(Robolectric.buildActivity(ImagePickerActivity::class.java, intent).setup().get())
                FilePickerActivity::class.java.name -> picker(Robolectric.buildActivity(FilePickerActivity::class.java, intent).setup().get())
                ImageShareActivity::class.java.name -> Robolectric.buildActivity(ImageShareActivity::class.java, intent).setup()
                null -> if (intent.action == Intent.ACTION_SEND) {
                    shares += intent
                    say("phone: share page of ${intent.`package`} opened with ${intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)} (${intent.type})")
                }
            }
        }
        while (pickers.isNotEmpty() && answers.isNotEmpty()) {
            val (activity, request) = pickers.removeFirst()
            val answer = answers.removeFirst()
            say("phone: system picker ${if (answer == null) "closed without a choice" else "chose ${answer.lastPathSegment}"}")
            shadowOf(activity).receiveResult(request.intent, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer?.let { Intent().setData(it) })
        }
    }

    private fun picker(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        say("phone: system picker opened for ${request.intent.type}")
        pickers += activity to request
    }

    private fun all(root: View): List<View> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    private inline fun <reified T : View> views() = all(main.get().findViewById<View>(android.R.id.content)!!).filterIsInstance<T>()

    // ---- the phone user -----------------------------------------------------------------------

    fun tap(label: String) = views<Button>().first { it.text == label }.performClick()

    fun startAssist(url: String = computer.url, token: String = computer.token, secret: String = computer.secret) {
        views<EditText>().zip(listOf(url, token, secret)).forEach { (field, value) -> field.setText(value) }
        tap("开始协助")
    }

    /** The user has started a session, which paired, and enabled the accessibility service. */
    fun started(): Phone {
        // SessionInfo outlives a run in Robolectric's sandbox; this session starts from scratch.
        SessionInfo.state = SessionState.DISCONNECTED
        startAssist()
        check(until { SessionInfo.state == SessionState.CONNECTED }) { "the session did not pair" }
        enableAccessibility()
        return this
    }

    fun phoneFile(file: File) = answers.addLast(MediaStoreStub.phoneFile(file))

    fun noChoice() = answers.addLast(null)

    fun enableAccessibility() {
        val service = Robolectric.buildService(RemoteAccessibilityService::class.java).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    /**
     * The user switches to 亲情协助输入法 while WeChat's chat input has focus; that input takes
     * images, or only text. What it is given is printed and accepted.
     */
    fun keyboard(textOnly: Boolean = false) {
        keyboard?.destroy()
        val service = Robolectric.buildService(RelayInputMethodService::class.java).create().also { keyboard = it }.get()
        val editor = EditorInfo().apply { packageName = "com.tencent.mm"; if (!textOnly) contentMimeTypes = arrayOf("image/*") }
        val input = object : BaseInputConnection(View(app), false) {
            override fun commitContent(content: InputContentInfo, flags: Int, opts: Bundle?): Boolean {
                say("phone: WeChat's input got ${content.contentUri} (${content.description.getMimeType(0)})")
                return true
            }
        }
        // The system starts input through this package-private step of the framework.
        InputMethodService::class.java.getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(service, input, editor, false)
        say("phone: 亲情协助输入法 is on WeChat's ${if (textOnly) "text-only " else ""}chat input")
    }

    /** Taps 选择图片 in the session's notification. */
    fun notificationPick() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        .actions.first().actionIntent.send()

    /**
     * The screen encoder: count access units of the given size; the first one after a size
     * change, and every 30th, is a key frame. The data is computed from the frame's number.
     */
    fun frames(count: Int, width: Int, height: Int, bytes: Int) {
        repeat(count) { index ->
            val key = "${width}x$height" != lastSize || index % 30 == 0
            lastSize = "${width}x$height"
            val data = ByteArray(bytes).also { out ->
                var block = ByteArray(0)
                for (i in out.indices) {
                    if (i % 32 == 0) block = MessageDigest.getInstance("SHA-256").digest("$width$height$index$i".toByteArray())
                    out[i] = block[i % 32]
                }
            }
            val au = ByteBuffer.allocate(13 + bytes).put(if (key) 1 else 0).putShort(width.toShort()).putShort(height.toShort())
                .putLong(System.currentTimeMillis()).put(data).array()
            RelayService.instance?.video(au)
            until(34) { false }
        }
    }

    /**
     * The app killed in the middle of a save: the service is gone, and a half-written entry and
     * its record stay as FastFileTransfers leaves them until the copy is published.
     */
    fun crash() {
        service?.destroy()
        service = null
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "interrupted.bin")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/亲情协助")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(1000)) }
        app.getSharedPreferences("file-pending-saves", Context.MODE_PRIVATE).edit().putStringSet("uris", setOf(uri.toString())).commit()
        say("phone: the app was killed while saving $uri")
    }

    fun close() {
        service?.destroy()
        keyboard?.destroy()
        until(500) { false }
        computer.stop()
    }

    // ---- the console ---------------------------------------------------------------------------

    /**
     * Runs one console line; false at quit.
     */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val flags = words.drop(1).toSet()
        val file = words.getOrNull(1)?.let(::File)
        when (words[0]) {
            "", "#" -> Unit
            "start" -> startAssist(token = words.getOrElse(1) { computer.token }, secret = words.getOrElse(2) { computer.secret })
            "stop" -> tap("停止协助")
            "crash" -> crash()
            "accessibility" -> enableAccessibility()
            "keyboard" -> keyboard("text" in flags)
            "phone-file" -> phoneFile(file!!)
            "picker-none" -> noChoice()
            "choose-file" -> tap("选择文件")
            "notification-pick" -> notificationPick()
            "tap-cancel" -> tap("取消传输")
            "image" -> computer.sendLegacy("file", file!!, words.getOrNull(2)?.takeIf { it.contains('/') } ?: mimeOf(file),
                "wechat" in flags, "bad-sha" in flags)
            "doc" -> computer.sendLegacy("doc", file!!, badHash = "bad-sha" in flags)
            "v2" -> computer.sendV2(file!!, words[2], "stream" in flags, "wechat" in flags, "bad-sha" in flags)
            "pick" -> computer.pick(mapOf("image" to "file", "doc" to "doc", "v2-image" to "image", "v2-document" to "document").getValue(words[1]))
            "cancel" -> computer.cancel()
            "revoke" -> computer.permission(false)
            "grant" -> computer.permission(true)
            "rtc" -> computer.rtc()
            "fallback" -> computer.browser?.fallback()
            "lease" -> computer.browser?.let { if (words[1] == "stop") it.renewing = false else { it.ttl = 3_000; it.grant() } }
            "frames" -> words[2].split("x").let { (w, h) -> frames(words[1].toInt(), w.toInt(), h.toInt(), words.getOrElse(3) { "4000" }.toInt()) }
            "wait" -> until(words[1].toLong() * 1000) { false }
            "sample" -> sample(file!!, words[2], words.getOrElse(3) { "64" }.toInt()).also { say("sample: ${it.path} ${it.length()} bytes sha256 ${sha256(it.readBytes())}") }
            "quit" -> return false
            else -> say("unknown command: ${words[0]} (see README)")
        }
        return true
    }

    /**
     * Reads commands from stdin while the phone keeps running; each line waits until the phone
     * and computer have been quiet for a second, so a file of commands runs like typing.
     */
    fun console() {
        val lines = LinkedBlockingQueue<String>()
        Thread({ System.`in`.bufferedReader().forEachLine(lines::put); lines.put("quit") }, "console").apply { isDaemon = true }.start()
        say("ready: relay ${computer.url}, token ${computer.token}, secret ${computer.secret}")
        // A line ending in & lets the next one run at once, e.g. to cancel a transfer under way.
        var waiting = true
        while (true) {
            pump()
            if (waiting && System.currentTimeMillis() - printedAt < 1_000) { Thread.sleep(5); continue }
            val line = lines.poll(5, TimeUnit.MILLISECONDS) ?: continue
            say("> $line")
            waiting = !line.trimEnd().endsWith("&")
            if (!command(line.trimEnd().removeSuffix("&"))) break
        }
        close()
    }

    companion object {
        /** A sample phone file: a PNG or JPEG of n x n pixels, or n bytes of data. */
        fun sample(file: File, type: String, n: Int): File {
            file.absoluteFile.parentFile.mkdirs()
            if (type == "png" || type == "jpg") {
                val image = BufferedImage(n, n, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until n) for (y in 0 until n) image.setRGB(x, y, x * 0x10305 xor y * 0x70301)
                ImageIO.write(image, type, file)
            } else {
                file.writeBytes(ByteArray(n) { (it * 31 + it / 7).toByte() })
            }
            return file
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PhoneConsole {
    @Test
    fun run() = Phone(File(System.getProperty("phone.folder", "target/run"))).console()
}

fun main() {
    val result = JUnitCore.runClasses(PhoneConsole::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
