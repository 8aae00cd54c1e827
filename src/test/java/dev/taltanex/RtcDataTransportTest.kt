package dev.taltanex

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dev.taltanex.stubs.Peer
import dev.taltanex.stubs.mac
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The rules RtcDataTransport applies to the relay's grant and the computer's signals. Each case
 * signals as the computer would, with one thing wrong, and the route must fall back.
 */
@RunWith(RobolectricTestRunner::class)
class RtcDataTransportTest {
    private val secret = "3c".repeat(32)
    private val session = "12".repeat(16)

    private inner class Route {
        val server = MockWebServer()
        val heard = LinkedBlockingQueue<JSONObject>()
        @Volatile var socket: WebSocket? = null
        var lost: String? = null
        var seq = 0L
        val rtc: RtcDataTransport

        init {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { heard.put(JSONObject(JSONObject(text).getString("payload"))) }
            }))
            server.start()
            val config = JSONObject().put("serverTimeMs", 1_000_000L).put("clockStartedElapsed", SystemClock.elapsedRealtime())
            rtc = RtcDataTransport(RuntimeEnvironment.getApplication(), Handler(Looper.getMainLooper()), OkHttpClient(),
                server.url("/").toString().trimEnd('/'), "t", "phone-1", secret, config, "a1") { lost = it }
            rtc.start()
            assertTrue(until { socket != null })
        }

        fun until(condition: () -> Boolean): Boolean {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
                if (condition()) return true
                Thread.sleep(5)
            }
            return false
        }

        fun grant(ttl: Long = 30_000, expires: Long = 1_030_000) = socket!!.send(JSONObject().put("type", "grant").put("deviceId", "phone-1")
            .put("attempt", "a1").put("ttlMs", ttl).put("expiresAtMs", expires).put("sessionId", session).put("generation", "g")
            .put("controllerId", "c").put("capabilities", JSONObject().put("fileTransfer", false)).toString())

        fun signal(type: String, body: JSONObject = JSONObject(), sequence: Long = ++seq, role: String = "browser") {
            val payload = body.put("type", type).put("session", session).put("generation", "g").put("seq", sequence).toString()
            val signature = mac(secret.unhex(), "orange-signal-v1|$session|g|c|$role|$payload".toByteArray()).hex()
            socket!!.send(JSONObject().put("payload", payload).put("mac", signature).toString())
        }

        /** Grant, then the computer's reply to the phone's hello. */
        fun paired() {
            grant()
            assertTrue(until { heard.isNotEmpty() })
            val peer = Peer(secret.unhex(), "orange-p2p-au-v1|$session|g|c")
            signal("reply", peer.reply(heard.take()))
        }

        fun fellBack(): Boolean = until { lost != null }.also { rtc.close(); server.shutdown() }

        fun stayed(): Boolean = !until { lost != null }.also { rtc.close(); server.shutdown() }
    }

    private fun offer(extra: String = "a=max-message-size:262144\r\n") =
        JSONObject().put("sdp", "v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n$extra")

    @Test
    fun grantsMustBeShortAndUnexpired() {
        assertTrue(Route().apply { grant(ttl = 60_001) }.fellBack())
        assertTrue(Route().apply { grant(expires = 900_000) }.fellBack())
        Route().apply {
            grant()
            assertTrue(until { heard.isNotEmpty() })
            assertEquals("hello", heard.take().getString("type"))
            assertNull(lost)
        }.stayed()
    }

    @Test
    fun signalsNeedTheBrowsersMacAndARisingSequence() {
        assertTrue(Route().apply { grant(); signal("state", role = "device") }.fellBack())
        assertTrue(Route().apply { grant(); signal("state", sequence = 5); signal("state", sequence = 5) }.fellBack())
        assertTrue(Route().apply { grant(); signal("state", sequence = 5); signal("state", sequence = 6) }.stayed())
    }

    @Test
    fun offersAreCheckedAndShrinkTheMessageSize() {
        assertTrue(Route().apply { grant(); signal("offer", offer()) }.fellBack())
        assertTrue(Route().apply { paired(); signal("offer", offer("a=candidate:1 1 udp 1 10.0.0.1 3478 typ relay\r\n")) }.fellBack())
        assertTrue(Route().apply { paired(); signal("offer", offer("m=audio 9 RTP/AVP 0\r\n")) }.fellBack())
        assertTrue(Route().apply { paired(); signal("offer", offer("a=max-message-size:600\r\n")) }.fellBack())
        val small = Route().apply { paired(); signal("offer", offer("a=max-message-size:4096\r\n")) }
        assertTrue(small.until { small.heard.any { it.optString("type") == "answer" } })
        assertEquals(3_982, small.rtc.filePayloadLimit)
        assertTrue(small.stayed())
    }

    @Test
    fun candidatesAreBoundedAndNeverRelay() {
        assertTrue(Route().apply { paired(); signal("candidate", JSONObject().put("candidate", "candidate:1 1 udp 1 192.0.2.1 3478 typ relay")) }.fellBack())
        val many = Route().apply { paired() }
        repeat(128) { many.signal("candidate", JSONObject().put("candidate", "candidate:$it 1 tcp 1 127.0.0.1 9 typ host")) }
        assertTrue(!many.until { many.lost != null })
        many.signal("candidate", JSONObject().put("candidate", "candidate:x 1 tcp 1 127.0.0.1 9 typ host"))
        assertTrue(many.fellBack())
    }
}
