// Stand-in for the org.webrtc Android library, whose native stack cannot load off a phone. It has
// only the members RtcDataTransport calls and carries data channels over one TCP connection on
// 127.0.0.1: the offerer's host candidate names its port, the answerer connects to it, and each
// frame on the wire is [type 1 byte][channel 1 byte][length 4 bytes][payload]. Types: 0 opens a
// channel (payload is its label), 1 binary message, 2 text message, 3 closes a channel.
package org.webrtc

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Signalling steps run in order on one executor. The TCP connection opens only once a local
 * description is set and a loopback candidate port is known, whichever comes second. Outgoing
 * frames go through one writer thread, and a reader thread hands each incoming frame to its
 * channel by id.
 */
class MediaConstraints
class MediaStream
class RtpReceiver

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration, and with it its ICE servers, is ignored here, while the library uses them
     * to gather candidates.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun dispose() = Unit

    companion object {
        /**
         * The library loads and initialises its native code here; this stub does nothing.
         */
        fun initialize(options: InitializationOptions) = Unit
        fun builder() = Builder()
    }
}

class DataChannel internal constructor(private val connection: PeerConnection, private val id: Int, private val label: String) {
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var observer: Observer? = null
    @Volatile internal var state = State.OPEN
    internal val buffered = AtomicLong()

    fun label() = label
    fun state() = state
    /** Bytes handed to send() and not yet written to the socket. */
    fun bufferedAmount() = buffered.get()
    // Messages that arrive before an observer registers wait for it, as in the real library.
    private val early = ArrayList<Buffer>()

    fun registerObserver(observer: Observer) = synchronized(early) {
        this.observer = observer
        early.forEach(observer::onMessage)
        early.clear()
    }
    fun unregisterObserver() { observer = null }

    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        buffered.addAndGet(bytes.size.toLong())
        return connection.write(if (buffer.binary) 1 else 2, id, bytes) {
            val previous = buffered.getAndAdd(-bytes.size.toLong())
            observer?.onBufferedAmountChange(previous)
        }
    }

    /**
     * The library passes through CLOSING before CLOSED, reporting each change; here close() goes
     * straight to CLOSED with a single onStateChange.
     */
    fun close() {
        if (state == State.CLOSED) return
        connection.write(3, id, ByteArray(0)) {}
        ended()
    }

    /**
     * The library's dispose frees the native channel; here it only drops the observer, so the
     * channel stays OPEN and can still send.
     */
    fun dispose() { observer = null }

    internal fun ended() {
        if (state == State.CLOSED) return
        state = State.CLOSED
        observer?.onStateChange()
    }

    internal fun received(type: Int, bytes: ByteArray) = synchronized(early) {
        Buffer(ByteBuffer.wrap(bytes), type == 1).let { observer?.onMessage(it) ?: early.add(it) }
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }
    // Nothing here reports gathering or signalling states; the types exist for the observer.
    enum class IceGatheringState
    enum class SignalingState
    enum class SdpSemantics { UNIFIED_PLAN }

    class IceServer private constructor(val url: String) {
        class Builder(private val url: String) {
            fun createIceServer() = IceServer(url)
        }
        companion object {
            fun builder(url: String) = Builder(url)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
    }

    // Callbacks come from these threads, as the real library calls back from its own.
    private val signaling = Executors.newSingleThreadExecutor()
    private val writer = Executors.newSingleThreadExecutor()
    private val channels = HashMap<Int, DataChannel>()
    private var remote: SessionDescription? = null
    private var localSet = false
    private var port = 0
    @Volatile private var socket: Socket? = null
    @Volatile private var closed = false
    private var output: DataOutputStream? = null

    /**
     * Nothing is parsed or checked here: any description is stored and reported as set, where the
     * library calls onSetFailure for SDP it cannot apply.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        remote = sdp
        observer.onSetSuccess()
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        if (remote?.type != SessionDescription.Type.OFFER) return@execute observer.onCreateFailure("no remote offer")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER,
            "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" +
                "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:active\r\na=sctp-port:5000\r\na=max-message-size:262144\r\n"))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        localSet = true
        observer.onSetSuccess()
        connect()
    }

    /**
     * Only host candidates on 127.0.0.1 are used; any other address is ignored.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val parts = candidate.sdp.removePrefix("a=").split(" ")
        val at = parts.indexOf("typ")
        if (at < 2 || parts.getOrNull(at + 1) != "host" || parts[at - 2] != "127.0.0.1") return false
        val candidatePort = parts[at - 1].toIntOrNull() ?: return false
        signaling.execute { if (port == 0) { port = candidatePort; connect() } }
        return true
    }

    private fun connect() {
        if (!localSet || port == 0 || socket != null || closed) return
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        val connected = try {
            Socket(InetAddress.getLoopbackAddress(), port).also { socket = it }
        } catch (_: Exception) {
            observer.onIceConnectionChange(IceConnectionState.FAILED)
            return
        }
        output = DataOutputStream(connected.getOutputStream().buffered())
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 ${connected.localPort} typ host"))
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        Thread({ read(connected) }, "webrtc-stand-in-reader").start()
    }

    private fun read(connected: Socket) {
        try {
            val input = DataInputStream(connected.getInputStream().buffered())
            while (true) {
                val type = input.readUnsignedByte()
                val id = input.readUnsignedByte()
                val bytes = ByteArray(input.readInt()).also(input::readFully)
                when (type) {
                    0 -> DataChannel(this, id, String(bytes)).also { synchronized(channels) { channels[id] = it } }
                        .let(observer::onDataChannel)
                    1, 2 -> synchronized(channels) { channels[id] }?.received(type, bytes)
                    3 -> synchronized(channels) { channels.remove(id) }?.ended()
                }
            }
        } catch (_: Exception) {
        }
        // The socket ended: every channel closes and ICE reports the loss, as a real peer would.
        synchronized(channels) { channels.values.toList().also { channels.clear() } }.forEach { it.ended() }
        if (!closed) observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)
    }

    /**
     * Queues one frame; done runs once it is on the socket.
     */
    internal fun write(type: Int, id: Int, bytes: ByteArray, done: () -> Unit): Boolean {
        if (closed || socket == null) return false
        writer.execute {
            try {
                output!!.run { writeByte(type); writeByte(id); writeInt(bytes.size); write(bytes); flush() }
                done()
            } catch (_: Exception) {
                runCatching { socket?.close() }
            }
        }
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        runCatching { socket?.close() }
        synchronized(channels) { channels.values.toList().also { channels.clear() } }.forEach { it.ended() }
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
    }

    fun dispose() {
        close()
        signaling.shutdown()
        writer.shutdown()
    }
}
