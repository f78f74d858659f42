// Stand-in for the WebRTC Android SDK's peer connection with its SDP, ICE and RTP types (org.webrtc); no media flows.
package org.webrtc

import java.security.SecureRandom
import java.util.concurrent.ExecutorService

class PeerConnection internal constructor(
    internal val configuration: RTCConfiguration,
    private val observer: Observer,
    private val signalingThread: ExecutorService,
) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class TcpCandidatePolicy { ENABLED }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    class IceServer internal constructor(internal val urls: List<String>, private val username: String, private val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(internal val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        /**
         * Gathering defaults to continual here, where libwebrtc's RTCConfiguration starts with
         * GATHER_ONCE. No field of this configuration is read by the stub.
         */
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY
        var iceCandidatePoolSize = 0
        var enableDscp = false
        var audioJitterBufferFastAccelerate = false
    }

    interface Observer {
        fun onSignalingChange(signalingState: SignalingState?)
        fun onIceConnectionChange(iceConnectionState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(iceGatheringState: IceGatheringState?)
        fun onIceCandidate(iceCandidate: IceCandidate?)
        fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?)
        fun onAddStream(mediaStream: MediaStream?)
        fun onRemoveStream(mediaStream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
    }

    private val senders = mutableListOf<RtpSender>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    internal val remoteTracksByMid = mutableMapOf<String, MediaStreamTrack>()
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private val port = 49152 + random.nextInt(16384)
    /**
     * Random bytes, not the hash of a DTLS certificate as in libwebrtc, since no certificate is
     * made.
     */
    private val fingerprint = ByteArray(32).also(random::nextBytes).joinToString(":") { "%02X".format(it) }
    private var sessionVersion = 1
    private var iceUfrag = token(4)
    private var icePwd = token(22)
    private var connectedUfrag: String? = null
    private var signalingState = SignalingState.STABLE
    internal var iceConnectionState = IceConnectionState.NEW
        private set
    private var closed = false

    private var localDescription: SessionDescription? = null

    @get:Synchronized
    var remoteDescription: SessionDescription? = null
        private set

    @Synchronized
    fun signalingState(): SignalingState = signalingState

    @Synchronized
    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender {
        // Adding a track never calls onRenegotiationNeeded here, unlike libwebrtc with unified
        // plan.
        check(!closed && track != null) { "PeerConnection is closed or the track is null" }
        return RtpSender(track, streamIds).also { senders += it }
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = onSignalingThread {
        val offer = synchronized(this) { SessionDescription(SessionDescription.Type.OFFER, offerSdp()) }
        observer.onCreateSuccess(offer)
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) = onSignalingThread {
        // A local answer is refused in this stub, whereas libwebrtc also sets local answers.
        if (description.type != SessionDescription.Type.OFFER) {
            observer.onSetFailure("Only a local offer can be set here")
            return@onSignalingThread
        }
        val ufrag = synchronized(this) {
            localDescription = description
            signalingState = SignalingState.HAVE_LOCAL_OFFER
            iceUfrag
        }
        observer.onSetSuccess()
        this.observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
        // One host candidate on the loopback interface for each media section of the offer.
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        mids(description.description).forEachIndexed { index, mid ->
            this.observer.onIceCandidate(
                IceCandidate(mid, index, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag")
            )
        }
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) = onSignalingThread {
        val sdp = description.description
        val error = synchronized(this) {
            when {
                description.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER ->
                    "Called in wrong state: $signalingState"
                // Only the "v=0" prefix is checked, not the full SDP parse libwebrtc does. A
                // remote offer also lands in STABLE here, not HAVE_REMOTE_OFFER.
                !sdp.startsWith("v=0") -> "Failed to parse SessionDescription"
                else -> null.also {
                    remoteDescription = description
                    signalingState = SignalingState.STABLE
                }
            }
        }
        if (error != null) {
            observer.onSetFailure(error)
            return@onSignalingThread
        }
        observer.onSetSuccess()
        this.observer.onSignalingChange(SignalingState.STABLE)
        addRemoteTracks(sdp)
        if (synchronized(this) { connectedUfrag != iceUfrag }) setIceConnectionState(IceConnectionState.CHECKING)
        connectIfReady()
    }

    @Synchronized
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        remoteCandidates += candidate
        onSignalingThread(::connectIfReady)
        return true
    }

    // The next offer carries new ICE credentials, and checks start again once it is answered.
    @Synchronized
    fun restartIce() {
        // Unlike libwebrtc, no onRenegotiationNeeded call follows.
        iceUfrag = token(4)
        icePwd = token(22)
    }

    @Synchronized
    fun close() {
        closed = true
        signalingState = SignalingState.CLOSED
        iceConnectionState = IceConnectionState.CLOSED
        senders.clear()
    }

    // Closes the connection and frees what it owns: its receivers' remote tracks.
    @Synchronized
    fun dispose() {
        close()
        remoteTracksByMid.values.forEach(MediaStreamTrack::dispose)
        remoteTracksByMid.clear()
    }

    private fun offerSdp(): String = buildString {
        append("v=0\r\no=- $sessionId ${sessionVersion++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${senders.indices.joinToString(" ")}\r\n")
        senders.forEachIndexed { mid, sender ->
            val track = sender.track
            // Each section offers one codec, opus for audio or VP8 for video, where a libwebrtc
            // offer lists every codec it supports.
            val payloadType = if (track.kind == "audio") "111" else "96"
            append("m=${track.kind} 9 UDP/TLS/RTP/SAVPF $payloadType\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:$iceUfrag\r\na=ice-pwd:$icePwd\r\na=fingerprint:sha-256 $fingerprint\r\n")
            append("a=setup:actpass\r\na=mid:$mid\r\na=sendrecv\r\na=rtcp-mux\r\n")
            append("a=msid:${sender.streamIds.firstOrNull() ?: "-"} ${track.id}\r\n")
            append(if (track.kind == "audio") "a=rtpmap:111 opus/48000/2\r\n" else "a=rtpmap:96 VP8/90000\r\n")
        }
    }

    // Each media section of the answer in which the operator sends gives one remote track, once.
    private fun addRemoteTracks(sdp: String) {
        sdp.split("\nm=").drop(1).forEachIndexed { index, section ->
            val lines = section.lines().map { it.trim() }
            val kind = section.substringBefore(' ')
            val mid = lines.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: index.toString()
            if (kind !in setOf("audio", "video") || "a=recvonly" in lines || "a=inactive" in lines) return@forEachIndexed
            val msid = lines.firstOrNull { it.startsWith("a=msid:") }?.substringAfter(':')?.split(' ')
            val track = synchronized(this) {
                if (closed || mid in remoteTracksByMid) return@forEachIndexed
                val id = msid?.getOrNull(1) ?: "remote-$kind-$mid"
                (if (kind == "audio") AudioTrack(id) else VideoTrack(id)).also { remoteTracksByMid[mid] = it }
            }
            observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream(msid?.firstOrNull() ?: "-")))
        }
    }

    // ICE connects once both descriptions are set and a remote candidate is known (trickled or in the answer).
    private fun connectIfReady() {
        val ready = synchronized(this) {
            val remote = remoteDescription ?: return
            iceConnectionState == IceConnectionState.CHECKING && localDescription != null &&
                (remoteCandidates.isNotEmpty() || "a=candidate:" in remote.description)
        }
        // No connectivity checks are sent: the state goes straight from CHECKING to CONNECTED.
        if (ready) {
            synchronized(this) { connectedUfrag = iceUfrag }
            setIceConnectionState(IceConnectionState.CONNECTED)
        }
    }

    private fun setIceConnectionState(state: IceConnectionState) {
        synchronized(this) {
            if (closed || iceConnectionState == state) return
            iceConnectionState = state
        }
        observer.onIceConnectionChange(state)
    }

    private fun onSignalingThread(block: () -> Unit) {
        signalingThread.execute { if (!synchronized(this) { closed }) block() }
    }

    private fun mids(sdp: String) = sdp.lines().map { it.trim() }.filter { it.startsWith("a=mid:") }.map { it.substringAfter(':') }

    private companion object {
        val random = SecureRandom()

        fun token(length: Int) = List(length) { "abcdefghijklmnopqrstuvwxyz0123456789+/"[random.nextInt(38)] }.joinToString("")
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints {
    val mandatory = mutableListOf<KeyValuePair>()

    class KeyValuePair(private val key: String, private val value: String)
}

class MediaStream internal constructor(private val id: String)

class DataChannel private constructor()

class RtpSender internal constructor(internal val track: MediaStreamTrack, internal val streamIds: List<String>) {
    // One encoding a track, as without simulcast.
    private var current = RtpParameters(listOf(RtpParameters.Encoding()))

    val parameters: RtpParameters get() = current

    /**
     * Any parameters are taken and true is returned. libwebrtc validates them and can return
     * false.
     */
    fun setParameters(parameters: RtpParameters): Boolean {
        current = parameters
        return true
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpParameters internal constructor(val encodings: List<Encoding>) {
    var degradationPreference: DegradationPreference? = null

    enum class DegradationPreference { BALANCED }

    class Encoding internal constructor() {
        var bitratePriority = 1.0
        var networkPriority = 1
        var minBitrateBps: Int? = null
        var maxBitrateBps: Int? = null
        var maxFramerate: Int? = null
        var adaptiveAudioPacketTime = false
    }
}
