/*
 * Runs one mobile live session that streams camera and microphone to an operator over WebRTC and
 * carries its signalling, chat and "can you speak" exchanges over a WebSocket. Public calls,
 * socket callbacks and WebRTC observers hand their work to one session HandlerThread through
 * postToSession, so most peer, track and capturer state is changed only on that thread. Status and
 * listener callbacks are always posted to the main looper. The session offers only when the
 * operator sends viewer-ready or renegotiate-live, or after an ICE failure; it applies the answer
 * and queues remote candidates until it can add them. Once stop or a failed start sets released,
 * every queued task becomes a no-op, so an instance is single-use; the EGL context and peer
 * factory come from a process-wide runtime that outlives each session.
 */
package fr.quatania.sos.webrtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import fr.quatania.sos.network.IceServerConfig
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The three trailing constructor values are only defaults; the setters change them later, and
 * onAddTrack reads operatorVolume from a WebRTC thread, which is why that one is volatile.
 */
class MobileWebRtcSession(
    private val context: Context,
    internal val eventId: String,
    private val websocketUrl: String,
    private val iceServerConfigs: List<IceServerConfig>,
    private val listener: Listener,
    private var speakerphoneEnabled: Boolean = true,
    private var appAudioMuted: Boolean = false,
    @Volatile private var operatorVolume: Double = 1.0
) {
    /**
     * Every method here is invoked through mainHandler, so an implementation runs on the Android
     * main thread and never on the session or socket threads.
     */
    interface Listener {
        fun onStatus(message: String)
        fun onEventStatus(status: String)
        fun onChatOpened()
        fun onChatMessage(messageId: String, sender: String, text: String, sentAt: String)
        fun onCanSpeakRequest(requestId: String, question: String)
    }

    /**
     * Built in init with a 20 s WebSocket ping, and shut down in stopInternal, so it cannot carry
     * a second session.
     */
    private val client: OkHttpClient
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Named with the event id; it is quit with quitSafely on stop or failed start, after which
     * sessionHandler.post returns false, which stop relies on.
     */
    private val sessionThread = HandlerThread("SosWebRtcSession-$eventId").apply { start() }
    private val sessionHandler = Handler(sessionThread.looper)
    /**
     * Guards start so that concurrent or repeated calls launch startInternal only once; stop
     * resets it.
     */
    private val started = AtomicBoolean(false)
    /**
     * Set exactly once by stopInternal; once true, postToSession, configureAudioRoute, reconnects
     * and camera recovery all do nothing.
     */
    private val released = AtomicBoolean(false)
    // Counted down when the signalling socket closes or fails after release.
    private val signalingClosed = CountDownLatch(1)
    /**
     * Remote ICE candidates that arrive before the answer is applied; touched only on the session
     * thread and drained by flushPendingCandidates.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    internal var peerConnection: PeerConnection? = null
    internal var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    /**
     * The operator's incoming audio, captured in onAddTrack; volume and mute settings are applied
     * to it, but it is never disposed here.
     */
    private var operatorAudioTrack: AudioTrack? = null
    internal var videoCapturer: VideoCapturer? = null
    internal var surfaceTextureHelper: SurfaceTextureHelper? = null
    @Volatile private var webSocket: WebSocket? = null
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var audioManager: AudioManager? = null

    /**
     * Drives the reconnect back-off in scheduleSignalingReconnect and is reset to zero once a new
     * socket opens.
     */
    internal var signalingReconnectAttempts = 0
    private var signalingReconnectScheduled = false

    /**
     * True blocks camera recovery: it is set when a recovery starts or peer resources close, and
     * cleared when a capturer starts or a recovery succeeds.
     */
    internal var cameraRecoveryAttempted = false
    /**
     * Bumped on each real camera start, recovery and teardown; event handlers carry the value they
     * were created with, so callbacks from an older capturer see a mismatch and are ignored.
     */
    internal var cameraGeneration = 0

    /**
     * The 20 s ping makes OkHttp detect a silent dead socket and report it through onFailure,
     * which in turn schedules a reconnect.
     */
    init {
        client = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The CAS makes a second start a no-op while the first is running; after a stop, released
     * stays true, so postToSession drops the task and nothing restarts.
     */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        postToSession {
            try {
                startInternal()
            } catch (error: Throwable) {
                notifyStatus("Live WebRTC impossible: ${error.message ?: error.javaClass.simpleName}")
                // Only errors thrown by openSignaling reach here, since startInternal catches
                // media errors itself; no live-ended is sent because signalling never really ran.
                stopInternal(sendEnded = false, finalStatus = null)
                releaseSessionThread()
            }
        }
    }

    /**
     * Returns early only when the session is both not started and already released, so a stop
     * after a failed start, or a second stop, costs nothing.
     */
    fun stop() {
        // A never-started session still reaches cleanup, which releases the thread and the HTTP
        // client.
        if (!started.getAndSet(false) && released.get()) return
        val latch = CountDownLatch(1)
        val cleanup = {
            try {
                stopInternal(sendEnded = true, finalStatus = "Live WebRTC arrete")
                releaseSessionThread()
            } finally {
                latch.countDown()
            }
        }
        // Called on the session thread itself, cleanup must run inline; posting it and then
        // waiting on the latch would block the very thread that has to run it.
        if (Looper.myLooper() == sessionThread.looper) {
            cleanup()
        } else if (!sessionHandler.post(cleanup)) {
            // post returns false once the looper has quit, so nothing would count the latch down;
            // releasing it here avoids a 2 s wait.
            latch.countDown()
        }
        try {
            // Bounded at 2 s so a caller on the main thread is never held longer than that;
            // stopInternal can itself wait up to 1 s for the socket close.
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
        }
    }

    /**
     * Runs configureAudioRoute on the caller's thread, not the session thread; after release it
     * only stores the flag.
     */
    fun setSpeakerphoneEnabled(enabled: Boolean) {
        speakerphoneEnabled = enabled
        configureAudioRoute()
    }

    fun setOperatorVolume(volume: Double) {
        // Clamped so that, for example, 1.7 becomes 1.0 and -0.2 becomes 0.0; the setVolume call
        // is posted, so it is lost if the session is already released.
        operatorVolume = volume.coerceIn(0.0, 1.0)
        postToSession {
            try {
                operatorAudioTrack?.setVolume(operatorVolume)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Muting only disables the operator's incoming track and drops the speaker route; the
     * microphone track sent to the operator is untouched.
     */
    fun setAppAudioMuted(enabled: Boolean) {
        appAudioMuted = enabled
        try {
            operatorAudioTrack?.setEnabled(!enabled)
        } catch (_: Throwable) {
        }
        configureAudioRoute()
    }

    /**
     * The answer is sent both as a boolean and as YES/NO text, with a millisecond timestamp; if
     * the socket is down at that moment, sendJson sends nothing and the status is still reported.
     */
    fun sendCanSpeakResponse(requestId: String, canSpeak: Boolean) {
        postToSession {
            sendJson(
                JSONObject()
                    .put("type", "can-speak-response")
                    .put("request_id", requestId)
                    .put("can_speak", canSpeak)
                    .put("answer", if (canSpeak) "YES" else "NO")
                    .put("answered_at", System.currentTimeMillis())
            )
            notifyStatus(if (canSpeak) "Reponse envoyee: peut parler" else "Reponse envoyee: ne peut pas parler")
        }
    }

    /**
     * Text is trimmed and cut to its first 500 characters before the blank check, so
     * whitespace-only input is dropped on the caller's thread without posting anything.
     */
    fun sendChatMessage(messageId: String, text: String) {
        val cleanText = text.trim().take(500)
        if (cleanText.isBlank()) return
        postToSession {
            sendJson(
                JSONObject()
                    .put("type", "chat-message")
                    .put("message_id", messageId)
                    .put("text", cleanText)
                    .put("sent_at", System.currentTimeMillis())
            )
            notifyStatus("Message tchat envoye")
        }
    }

    /**
     * Signalling opens first so the socket handshake overlaps media setup; if media fails, the
     * socket stays open and a later viewer-ready retries through ensureLocalMediaReady.
     */
    private fun startInternal() {
        openSignaling()
        try {
            initializeFactory(context.applicationContext)
            configureAudioRoute()
            attachSharedRuntime()
            ensureLocalMediaReady()
        } catch (error: Throwable) {
            notifyStatus("Media WebRTC indisponible: ${error.message ?: error.javaClass.simpleName}")
            // Returning here skips the "pret" status but keeps the session alive rather than
            // stopping it.
            return
        }
        notifyStatus("Live WebRTC pret")
    }

    /**
     * The CAS lets only the first caller tear down; from here on postToSession rejects new work,
     * while the steps below still run on the current thread.
     */
    private fun stopInternal(sendEnded: Boolean, finalStatus: String?) {
        if (!released.compareAndSet(false, true)) return
        if (sendEnded) {
            try {
                // Sent before the close so the centre learns the live ended deliberately rather
                // than through a dropped socket.
                sendJson(JSONObject().put("type", "live-ended"))
            } catch (_: Throwable) {
            }
        }
        // webSocket is cleared before waiting, so the close callbacks see no current socket and,
        // with released set, only count the latch down instead of reconnecting.
        pendingCandidates.clear()
        val closingSocket = webSocket
        try {
            closingSocket?.close(1000, "live stopped")
        } catch (_: Throwable) {
        }
        webSocket = null

        closePeerResources()
        releaseAudioRoute()
        // Only the references are dropped; the EGL context and factory belong to the shared
        // runtime and stay alive for other sessions.
        factory = null
        eglBase = null
        // Waits at most a second for the centre's close, so live-ended and the close frame are
        // written before the calls are cancelled.
        try {
            if (closingSocket != null) signalingClosed.await(1, TimeUnit.SECONDS)
        } catch (_: Throwable) {
        }
        try {
            // Cancelling, evicting and shutting the dispatcher's executor in this order ends any
            // pending socket work, which is why the client cannot be used again.
            client.dispatcher.cancelAll()
        } catch (_: Throwable) {
        }
        try {
            client.connectionPool.evictAll()
        } catch (_: Throwable) {
        }
        try {
            client.dispatcher.executorService.shutdown()
        } catch (_: Throwable) {
        }
        finalStatus?.let { notifyStatus(it) }
    }

    /**
     * Also used on viewer-left and on failed renegotiation while signalling stays open, so a later
     * viewer-ready rebuilds everything through ensureLocalMediaReady.
     */
    internal fun closePeerResources() {
        pendingCandidates.clear()
        // Bumping the generation and marking recovery as attempted makes any pending recoverCamera
        // task or late camera callback from the capturer being disposed do nothing.
        cameraGeneration++
        cameraRecoveryAttempted = true
        try {
            // The peer connection closes before capturers and tracks are disposed, so senders stop
            // using the tracks first; disposing it frees its native object and observer.
            peerConnection?.close()
            peerConnection?.dispose()
        } catch (_: Throwable) {
        }
        peerConnection = null
        try {
            videoCapturer?.stopCapture()
        } catch (_: Throwable) {
        }
        try {
            videoCapturer?.dispose()
        } catch (_: Throwable) {
        }
        videoCapturer = null
        try {
            surfaceTextureHelper?.dispose()
        } catch (_: Throwable) {
        }
        surfaceTextureHelper = null
        // Clears the preview registered for this event before the video track and source it
        // depends on are disposed.
        MobileWebRtcPreview.clear(eventId)
        try {
            videoTrack?.dispose()
        } catch (_: Throwable) {
        }
        videoTrack = null
        try {
            audioTrack?.dispose()
        } catch (_: Throwable) {
        }
        audioTrack = null
        try {
            // The operator track belongs to the remote receiver, which the peer connection's
            // dispose frees with it, so it is only disabled here, never disposed.
            operatorAudioTrack?.setEnabled(false)
        } catch (_: Throwable) {
        }
        operatorAudioTrack = null
        try {
            videoSource?.dispose()
        } catch (_: Throwable) {
        }
        videoSource = null
        try {
            audioSource?.dispose()
        } catch (_: Throwable) {
        }
        audioSource = null
    }

    /**
     * Called from start, the two setters and onAddTrack; it lazily caches the AudioManager so
     * releaseAudioRoute knows whether there is anything to restore.
     */
    private fun configureAudioRoute() {
        // A released session has given the audio route back; a later call leaves it alone.
        if (released.get()) return
        try {
            val manager = audioManager ?: context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager = manager
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Muting overrides the speaker choice: with speakerphoneEnabled true and appAudioMuted
            // true the effective value is false, so the route is cleared.
            val effectiveSpeakerphone = speakerphoneEnabled && !appAudioMuted
            // From Android 12 the route is chosen through communication devices; if no built-in
            // speaker is listed, nothing is set and the current device stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (effectiveSpeakerphone) {
                    manager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { manager.setCommunicationDevice(it) }
                } else {
                    manager.clearCommunicationDevice()
                }
            } else {
                @Suppress("DEPRECATION")
                manager.isSpeakerphoneOn = effectiveSpeakerphone
            }
            // Mute takes precedence in the status text, then the speaker flag; the message
            // reflects the stored flags even if the speaker device was not found.
            notifyStatus(
                when {
                    appAudioMuted -> "Audio operateur neutralise"
                    speakerphoneEnabled -> "Haut-parleur telephone actif"
                    else -> "Sortie audio telephone normale"
                }
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Undoes configureAudioRoute: it drops the speaker route and returns the mode to MODE_NORMAL,
     * but only if a manager was ever cached.
     */
    private fun releaseAudioRoute() {
        try {
            audioManager?.let { manager ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    manager.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    manager.isSpeakerphoneOn = false
                }
                manager.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Throwable) {
        }
        audioManager = null
    }

    /**
     * The shared runtime may already have been built by prewarm; otherwise this call builds it on
     * the session thread under the companion lock.
     */
    private fun attachSharedRuntime() {
        val shared = sharedRuntime(context.applicationContext)
        eglBase = shared.eglBase
        factory = shared.factory
    }

    private fun createPeerConnection() {
        // An empty server list falls back to one STUN server with no credentials; blank usernames
        // or passwords in supplied configs are left unset rather than sent empty.
        val configs = if (iceServerConfigs.isEmpty()) {
            listOf(IceServerConfig(listOf("stun:stun.l.google.com:19302"), null, null))
        } else {
            iceServerConfigs
        }
        val iceServers = configs.map { config ->
            PeerConnection.IceServer.builder(config.urls).apply {
                config.username?.takeIf { it.isNotBlank() }?.let { setUsername(it) }
                config.credential?.takeIf { it.isNotBlank() }?.let { setPassword(it) }
            }.createIceServer()
        }
        // Unified plan matches the per-track addTrack calls in startLocalMedia; continual
        // gathering keeps producing candidates after network changes, and each is sent at once by
        // onIceCandidate.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceCandidatePoolSize = 2
            enableDscp = true
            audioJitterBufferFastAccelerate = true
        }

        // Observer callbacks arrive on a WebRTC thread; ICE failure recovery is posted to the
        // session thread, while candidates go straight to sendJson.
        peerConnection = factory?.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) = Unit
                override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                    notifyStatus("WebRTC ICE: $iceConnectionState")
                    if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                        // Only FAILED triggers recovery; DISCONNECTED is just reported, since it
                        // may come back without help.
                        postToSession(::recoverPeerConnectionAfterIceFailure)
                    }
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) = Unit
                override fun onIceCandidate(iceCandidate: IceCandidate?) {
                    iceCandidate?.let(::sendCandidate)
                }
                override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?) = Unit
                override fun onAddStream(mediaStream: MediaStream?) = Unit
                override fun onRemoveStream(mediaStream: MediaStream?) = Unit
                override fun onDataChannel(dataChannel: DataChannel?) = Unit
                override fun onRenegotiationNeeded() = Unit
                // Only an incoming audio track is kept; it immediately takes the stored volume and
                // mute state, so settings made before the operator connected apply to it.
                override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    val track = rtpReceiver?.track()
                    if (track is AudioTrack) {
                        operatorAudioTrack = track
                        track.setVolume(operatorVolume)
                        track.setEnabled(!appAudioMuted)
                        configureAudioRoute()
                        notifyStatus(if (appAudioMuted) "Audio operateur neutralise" else "Audio operateur actif")
                    }
                }
            }
        ) ?: throw IllegalStateException("Creation PeerConnection impossible")
    }

    /**
     * Audio and video are set up independently: if one fails, the other can still be sent, and the
     * method throws only when neither is ready.
     */
    private fun startLocalMedia() {
        val peer = peerConnection ?: throw IllegalStateException("PeerConnection absente")
        val mediaFactory = factory ?: throw IllegalStateException("Factory WebRTC absente")
        val egl = eglBase ?: throw IllegalStateException("Contexte EGL absent")
        // Both tracks share this stream id, so the remote side can group audio and video together.
        val streamId = "sos-$eventId"
        var audioReady = false
        var videoReady = false
        // Echo cancellation, noise suppression, gain control and high-pass filtering are requested
        // as mandatory constraints on the microphone source.
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        try {
            audioSource = mediaFactory.createAudioSource(audioConstraints)
            audioTrack = mediaFactory.createAudioTrack("audio-$eventId", audioSource).apply { setEnabled(true) }
            configureAudioSender(peer.addTrack(audioTrack, listOf(streamId)))
            audioReady = true
        } catch (error: Throwable) {
            notifyStatus("Audio WebRTC indisponible: ${error.message ?: error.javaClass.simpleName}")
        }

        // A fresh helper thread name, built with nanoTime, keeps names distinct when media is
        // rebuilt several times in one session.
        try {
            surfaceTextureHelper = SurfaceTextureHelper.create(
                "SosCameraThread-$eventId-${System.nanoTime()}",
                egl.eglBaseContext
            ) ?: throw IllegalStateException("SurfaceTextureHelper absent")
            videoSource = mediaFactory.createVideoSource(false)
            // startVideoCapturer never returns null; when every camera profile fails, it falls
            // back to a synthetic capturer, so video can succeed without a camera.
            videoCapturer = startVideoCapturer(surfaceTextureHelper!!, videoSource!!)
            videoTrack = mediaFactory.createVideoTrack("video-$eventId", videoSource).apply { setEnabled(true) }
            configureVideoSender(peer.addTrack(videoTrack, listOf(streamId)))
            videoReady = true
        } catch (error: Throwable) {
            notifyStatus("Video WebRTC indisponible: ${error.message ?: error.javaClass.simpleName}")
        }

        // Throwing here leaves whatever partial resources exist; ensureLocalMediaReady tears them
        // down on its next call before rebuilding.
        if (!audioReady && !videoReady) {
            throw IllegalStateException("Aucun media local WebRTC disponible")
        }
    }

    /**
     * Either everything is present and nothing happens, or any partial set is closed and the peer
     * connection and media are rebuilt from scratch.
     */
    private fun ensureLocalMediaReady() {
        val peer = peerConnection
        // For example, if audio started but video failed, videoTrack is null, so the next
        // viewer-ready closes the half-built connection and tries both again.
        if (peer != null && audioTrack != null && videoTrack != null && videoCapturer != null) {
            return
        }
        if (peer != null || audioTrack != null || videoTrack != null || videoCapturer != null || videoSource != null || audioSource != null) {
            closePeerResources()
        }
        createPeerConnection()
        startLocalMedia()
        Log.i(WEBRTC_LOG_TAG, "Media locale WebRTC prete event=$eventId")
    }

    /**
     * Audio gets bitrate priority 4.0 against 0.5 for video, the higher network priority constant,
     * and a 24 to 64 kbps window, so under congestion video yields first.
     */
    private fun configureAudioSender(sender: RtpSender?) {
        val parameters = sender?.parameters ?: return
        parameters.encodings.forEach { encoding ->
            encoding.bitratePriority = AUDIO_BITRATE_PRIORITY
            encoding.networkPriority = NETWORK_PRIORITY_HIGH
            encoding.minBitrateBps = AUDIO_MIN_BITRATE_BPS
            encoding.maxBitrateBps = AUDIO_MAX_BITRATE_BPS
            encoding.adaptiveAudioPacketTime = true
        }
        // A rejected parameter set is only reported; the track keeps sending with default encoding
        // parameters.
        if (!sender.setParameters(parameters)) {
            notifyStatus("Priorite audio WebRTC non appliquee")
        }
    }

    /**
     * BALANCED lets the encoder trade resolution and frame rate together; each encoding is capped
     * at 900 kbps and 20 fps, with a 150 kbps floor.
     */
    private fun configureVideoSender(sender: RtpSender?) {
        val parameters = sender?.parameters ?: return
        parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
        parameters.encodings.forEach { encoding ->
            encoding.bitratePriority = VIDEO_BITRATE_PRIORITY
            encoding.networkPriority = NETWORK_PRIORITY_LOW
            encoding.minBitrateBps = VIDEO_MIN_BITRATE_BPS
            encoding.maxBitrateBps = VIDEO_MAX_BITRATE_BPS
            encoding.maxFramerate = VIDEO_CAPTURE_FPS
        }
        if (!sender.setParameters(parameters)) {
            notifyStatus("Profil qualite video WebRTC non applique")
        }
    }

    /**
     * Emulators skip the camera entirely; on devices, each profile gets a freshly created
     * capturer, and failing profiles are disposed and reported before the next one is tried.
     */
    private fun startVideoCapturer(
        surfaceTextureHelper: SurfaceTextureHelper,
        videoSource: VideoSource
    ): VideoCapturer {
        // The emulator path does not bump cameraGeneration, since a synthetic capturer raises no
        // camera events that would need recovery.
        if (isLikelyEmulator()) {
            notifyStatus("Video WebRTC simulee active")
            return startCapturer(
                SyntheticVideoCapturer(),
                surfaceTextureHelper,
                videoSource,
                320,
                240,
                10
            )
        }

        // The new generation ties the event handlers created below to this start, and clearing the
        // flag allows one recovery for it.
        val generation = ++cameraGeneration
        cameraRecoveryAttempted = false

        // The first profile is listed twice, so the 960x540 size gets a second attempt with a new
        // capturer before dropping to 640x480, 480x360 and then 320x240.
        for (profile in captureProfiles()) {
            val capturer = createCameraCapturer(
                preferLegacy = shouldPreferLegacyCamera(),
                generation = generation
            ) ?: continue
            try {
                // startCapture errors that surface through the events handler rather than as an
                // exception still count as success here and are handled by recoverCamera.
                return startCapturer(capturer, surfaceTextureHelper, videoSource, profile.width, profile.height, profile.fps)
            } catch (_: Exception) {
                capturer.dispose()
                notifyStatus("Profil camera ${profile.width}x${profile.height} indisponible")
            }
        }
        notifyStatus("Aucune camera compatible, video simulee active")
        return startCapturer(
            SyntheticVideoCapturer(),
            surfaceTextureHelper,
            videoSource,
            320,
            240,
            10
        )
    }

    /**
     * videoCapturer is assigned before initialize, so it already points at this capturer if
     * initialize or startCapture throws; callers dispose it in that case.
     */
    internal fun startCapturer(
        capturer: VideoCapturer,
        surfaceTextureHelper: SurfaceTextureHelper,
        videoSource: VideoSource,
        width: Int,
        height: Int,
        framerate: Int
    ): VideoCapturer {
        videoCapturer = capturer
        // Frames go to the source through PreviewCapturerObserver, which is also given this
        // session.
        capturer.initialize(
            surfaceTextureHelper,
            context,
            PreviewCapturerObserver(videoSource.capturerObserver, this)
        )
        capturer.startCapture(width, height, framerate)
        return capturer
    }

    // Forwards capturer callbacks to the video source's observer.
    private fun forwardingCapturerObserver(delegate: CapturerObserver): CapturerObserver =
        object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) = delegate.onCapturerStarted(success)
            override fun onCapturerStopped() = delegate.onCapturerStopped()
            override fun onFrameCaptured(frame: VideoFrame) = delegate.onFrameCaptured(frame)
        }

    /**
     * The order of enumerators sets the fallback: devices with the legacy preference try Camera1,
     * then Camera2, while others try Camera2, then Camera1; Camera2 is skipped where it is
     * unsupported or its check throws.
     */
    internal fun createCameraCapturer(preferLegacy: Boolean, generation: Int): VideoCapturer? {
        val candidates = mutableListOf<CameraEnumerator>()
        if (preferLegacy) {
            candidates += Camera1Enumerator(false)
        }
        // isSupported is wrapped in runCatching so a throwing check counts as unsupported rather
        // than aborting camera setup.
        if (runCatching { Camera2Enumerator.isSupported(context) }.getOrDefault(false)) {
            candidates += Camera2Enumerator(context)
        }
        if (!preferLegacy) {
            candidates += Camera1Enumerator(false)
        }
        for (enumerator in candidates) {
            val cameraName = selectCamera(enumerator) ?: continue
            val capturer = enumerator.createCapturer(cameraName, cameraEventsHandler(generation))
            if (capturer != null) return capturer
        }
        return null
    }

    /**
     * Errors, disconnects and freezes all go to recoverCamera with the generation this capturer
     * was created for; closing and opening events are ignored.
     */
    private fun cameraEventsHandler(generation: Int): CameraVideoCapturer.CameraEventsHandler =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String) = recoverCamera(generation, errorDescription)
            override fun onCameraDisconnected() = recoverCamera(generation, "camera deconnectee")
            override fun onCameraFreezed(errorDescription: String) = recoverCamera(generation, errorDescription)
            override fun onFirstFrameAvailable() {
                // A first frame from a capturer that has already been replaced is not reported.
                if (generation == cameraGeneration) notifyStatus("Camera WebRTC active")
            }
            override fun onCameraClosed() = Unit
            override fun onCameraOpening(cameraName: String) = Unit
        }

    /**
     * Runs on the session thread and restarts the camera at most once per generation. For example,
     * an error tagged 3 while cameraGeneration is 3 bumps it to 4, disposes the capturer and,
     * after 900 ms, retries with handlers tagged 4; a second error still tagged 3 is ignored.
     */
    private fun recoverCamera(generation: Int, reason: String) {
        postToSession {
            // Ignores stale generations, a released session, or a recovery already under way for
            // this generation.
            if (released.get() || generation != cameraGeneration || cameraRecoveryAttempted) return@postToSession
            cameraRecoveryAttempted = true
            cameraGeneration++
            notifyStatus("Camera interrompue: reconnexion automatique ($reason)")
            val previousCapturer = videoCapturer
            val helper = surfaceTextureHelper
            val source = videoSource
            val nextGeneration = cameraGeneration
            // With no capturer, helper or source there is nothing to restart, so the flag is
            // cleared again; the generation stays bumped.
            if (previousCapturer == null || helper == null || source == null) {
                cameraRecoveryAttempted = false
                return@postToSession
            }
            try {
                previousCapturer.stopCapture()
            } catch (_: Throwable) {
            }
            try {
                previousCapturer.dispose()
            } catch (_: Throwable) {
            }
            videoCapturer = null
            // The 900 ms delay gives the camera time to close before it is reopened; the
            // generation check drops the retry if a teardown or newer start happened meanwhile.
            sessionHandler.postDelayed({
                if (released.get() || nextGeneration != cameraGeneration) return@postDelayed
                var recovered = false
                for (profile in captureProfiles()) {
                    val capturer = createCameraCapturer(preferLegacy = shouldPreferLegacyCamera(), generation = nextGeneration) ?: continue
                    try {
                        startCapturer(capturer, helper, source, profile.width, profile.height, profile.fps)
                        // Clearing the flag after a successful restart lets a later error on the
                        // new capturer trigger another recovery.
                        cameraRecoveryAttempted = false
                        notifyStatus("Camera WebRTC reconnectee automatiquement")
                        recovered = true
                        break
                    } catch (_: Exception) {
                        capturer.dispose()
                        videoCapturer = null
                    }
                }
                // After the synthetic fallback the flag stays set, so no further camera recovery
                // runs for this generation.
                if (!recovered) startSyntheticFallback(helper, source)
            }, 900L)
        }
    }

    /**
     * Any failure of the fallback is swallowed; video then simply stops, while audio and
     * signalling continue.
     */
    internal fun startSyntheticFallback(helper: SurfaceTextureHelper, source: VideoSource) {
        notifyStatus("Camera indisponible, video de secours active")
        try {
            startCapturer(SyntheticVideoCapturer(), helper, source, 320, 240, 10)
        } catch (_: Throwable) {
        }
    }

    /**
     * Matches the manufacturer and brand, lower-cased, against the two vendor names below to
     * decide whether Camera1 is tried first.
     */
    private fun shouldPreferLegacyCamera(): Boolean {
        val vendor = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)
        return "honor" in vendor || "huawei" in vendor
    }

    /**
     * Prefers the first back-facing camera and otherwise takes the first listed name; an
     * enumerator with no devices yields null and is skipped.
     */
    private fun selectCamera(enumerator: CameraEnumerator): String? {
        val names = enumerator.deviceNames
        return names.firstOrNull { enumerator.isBackFacing(it) } ?: names.firstOrNull()
    }

    /**
     * A heuristic over build fields; a true result replaces the real camera with synthetic video.
     */
    private fun isLikelyEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk", ignoreCase = true) ||
            Build.MODEL.contains("emulator", ignoreCase = true) ||
            Build.MODEL.contains("Android SDK built for", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
            Build.HARDWARE.contains("ranchu", ignoreCase = true) ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)

    /**
     * One width, height and frame-rate triple passed to startCapture.
     */
    private data class CaptureProfile(val width: Int, val height: Int, val fps: Int)

    /**
     * Built fresh on each call and consumed in order by startVideoCapturer and recoverCamera.
     */
    private fun captureProfiles(): List<CaptureProfile> = listOf(
        CaptureProfile(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS),
        CaptureProfile(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS),
        CaptureProfile(FALLBACK_CAPTURE_WIDTH, FALLBACK_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS),
        CaptureProfile(480, 360, 15),
        CaptureProfile(320, 240, 15)
    )

    /**
     * Each call creates a new socket and stores it at once; the listener compares the current
     * reference against its own socket, so callbacks from a replaced socket cannot clear the newer
     * one or schedule a second reconnect.
     */
    private fun openSignaling() {
        val request = Request.Builder()
            .url(websocketUrl)
            .build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Stored again here so the opened socket is current even if the field was cleared
                // while the connection was being made.
                this@MobileWebRtcSession.webSocket = webSocket
                // live-started is sent straight from the OkHttp thread so the centre knows about
                // this device before any queued session work runs.
                webSocket.send(JSONObject().put("type", "live-started").put("sender", "mobile").toString())
                // Posted so the reconnect counter is read and reset on the session thread.
                postToSession(::signalingSocketReady)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                postToSession { handleSignal(text) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                postToSession { handleSignal(bytes.utf8()) }
            }

            // A null field counts as current, since it means no newer socket has replaced this
            // one.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Ignore events from sockets that have already been replaced.
                val isCurrentSocket = this@MobileWebRtcSession.webSocket == null || this@MobileWebRtcSession.webSocket === webSocket
                if (isCurrentSocket) this@MobileWebRtcSession.webSocket = null
                // After release the close only releases stopInternal's wait, and the next check
                // keeps it from reconnecting.
                if (released.get()) signalingClosed.countDown()
                // A live session reconnects only when its current socket closes, whether the
                // centre closed it cleanly or not.
                if (!released.get() && isCurrentSocket) {
                    postToSession { scheduleSignalingReconnect() }
                }
            }

            // Same bookkeeping as onClosed, with the error reported before the reconnect is
            // scheduled.
            override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                val isCurrentSocket = this@MobileWebRtcSession.webSocket == null || this@MobileWebRtcSession.webSocket === webSocket
                if (isCurrentSocket) this@MobileWebRtcSession.webSocket = null
                if (released.get()) signalingClosed.countDown()
                if (!released.get() && isCurrentSocket) {
                    postToSession {
                        notifyStatus("Signalisation WebRTC interrompue: ${error.message ?: error.javaClass.simpleName}")
                        scheduleSignalingReconnect()
                    }
                }
            }
        })
    }

    /**
     * The "reconnecte" status appears only when at least one reconnect was attempted; the very
     * first open stays silent.
     */
    private fun signalingSocketReady() {
        if (signalingReconnectAttempts > 0) notifyStatus("Live WebRTC reconnecte")
        signalingReconnectAttempts = 0
    }

    /**
     * The flag collapses bursts of close and failure events into one pending attempt. The delay is
     * 1 s times the attempt number: 1, 2, 3, 4, then 5 s, and 5 s for every later try until a
     * socket opens and resets the count.
     */
    internal fun scheduleSignalingReconnect() {
        if (released.get() || signalingReconnectScheduled) return
        signalingReconnectScheduled = true
        // Computed from the count before it is incremented, so the first retry waits 1000 ms.
        val delay = (1000L * (signalingReconnectAttempts + 1)).coerceAtMost(5000L)
        signalingReconnectAttempts += 1
        sessionHandler.postDelayed({
            signalingReconnectScheduled = false
            if (!released.get()) openSignaling()
        }, delay)
    }

    /**
     * Runs on the session thread. Unparseable text, an empty signal envelope and unknown types are
     * silently ignored.
     */
    internal fun handleSignal(text: String) {
        val rawRoot = runCatching { JSONObject(text) }.getOrNull() ?: return
        // Messages may arrive wrapped as type signal with the real message under payload, or bare;
        // both forms are handled the same way.
        val payload = if (rawRoot.optString("type") == "signal") {
            rawRoot.optJSONObject("payload") ?: return
        } else {
            rawRoot
        }
        // Drops this device's own messages echoed back by the server, which sendJson always tags
        // with sender mobile.
        if (payload.optString("sender") == "mobile") return
        // viewer-ready always rebuilds if needed and offers, whereas renegotiate-live offers only
        // when signalling is stable.
        when (payload.optString("type")) {
            "webrtc-answer" -> handleAnswer(payload)
            "ice-candidate" -> handleCandidate(payload)
            "viewer-ready" -> restartPeerConnectionForOffer()
            "renegotiate-live" -> renegotiateLive()
            "switch-camera" -> switchCamera()
            "can-speak-request" -> handleCanSpeakRequest(payload)
            "chat-open" -> handleChatOpen()
            "chat-message" -> handleChatMessage(payload)
            "status" -> payload.optString("status").takeIf { it.isNotBlank() }?.let { status -> mainHandler.post { listener.onEventStatus(status) } }
            "viewer-left" -> {
                // Only the peer side is closed; the socket stays up, so the next viewer-ready can
                // rebuild and offer again.
                closePeerResources()
                notifyStatus("Operateur deconnecte du live")
            }
        }
    }

    /**
     * A missing request id is replaced with one built from the current time, and a missing
     * question gets a default text, so the listener always receives non-blank values.
     */
    private fun handleCanSpeakRequest(payload: JSONObject) {
        val requestId = payload.optString("request_id").ifBlank { "speak-${System.currentTimeMillis()}" }
        val question = payload.optString("question").ifBlank { "Pouvez-vous parler ?" }
        notifyStatus("Question centre: pouvez-vous parler ?")
        mainHandler.post { listener.onCanSpeakRequest(requestId, question) }
    }

    private fun handleChatOpen() {
        notifyStatus("Tchat centre ouvert")
        mainHandler.post { listener.onChatOpened() }
    }

    /**
     * Blank messages are dropped; a missing id or send time is filled from the current time in
     * milliseconds, and a missing sender defaults to operator.
     */
    private fun handleChatMessage(payload: JSONObject) {
        val text = payload.optString("text").trim()
        if (text.isBlank()) return
        val messageId = payload.optString("message_id").ifBlank { "chat-${System.currentTimeMillis()}" }
        val sender = payload.optString("sender", "operator")
        val sentAt = payload.optString("sent_at").ifBlank { System.currentTimeMillis().toString() }
        notifyStatus("Message tchat recu")
        mainHandler.post { listener.onChatMessage(messageId, sender, text, sentAt) }
    }

    /**
     * Any failure in rebuilding or offering closes everything again, so the next attempt starts
     * from nothing rather than from a half-built connection.
     */
    private fun restartPeerConnectionForOffer() {
        try {
            ensureLocalMediaReady()
            createOffer()
        } catch (error: Throwable) {
            closePeerResources()
            notifyStatus("Reconnexion WebRTC impossible: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * With no connection it rebuilds as for viewer-ready; with a stable one it restarts ICE and
     * sends a new offer.
     */
    private fun recoverPeerConnectionAfterIceFailure() {
        if (released.get()) return
        try {
            val currentPeerConnection = peerConnection
            if (currentPeerConnection == null) {
                ensureLocalMediaReady()
                createOffer()
                return
            }
            // Mid-negotiation, an ICE restart would collide with the pending offer, so this only
            // reports and does nothing further.
            if (currentPeerConnection.signalingState() != PeerConnection.SignalingState.STABLE) {
                notifyStatus("Reconnexion WebRTC differee")
                return
            }
            // restartIce flags the next offer for new ICE credentials, so the createOffer that
            // follows carries the restart.
            currentPeerConnection.restartIce()
            createOffer()
        } catch (error: Throwable) {
            notifyStatus("Reprise WebRTC impossible: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * A missing connection falls back to a full rebuild; an offer already in flight blocks a
     * second one.
     */
    private fun renegotiateLive() {
        val currentPeerConnection = peerConnection
        if (currentPeerConnection == null) {
            restartPeerConnectionForOffer()
            return
        }
        if (currentPeerConnection.signalingState() != PeerConnection.SignalingState.STABLE) {
            notifyStatus("Renegociation WebRTC deja en cours")
            return
        }
        createOffer()
    }

    /**
     * Only real camera capturers can switch; the synthetic capturer, or no capturer, only yields a
     * status.
     */
    private fun switchCamera() {
        val cameraCapturer = videoCapturer as? CameraVideoCapturer
        if (cameraCapturer == null) {
            notifyStatus("Changement camera indisponible")
            return
        }
        cameraCapturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                notifyStatus(if (isFrontCamera) "Camera avant active" else "Camera arriere active")
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                notifyStatus("Changement camera impossible: ${errorDescription ?: "erreur inconnue"}")
            }
        })
    }

    /**
     * Offers use empty constraints; with unified plan, the transceivers added by addTrack decide
     * which media is offered.
     */
    private fun createOffer() {
        val peer = peerConnection ?: return
        notifyStatus("Creation offre WebRTC")
        val constraints = MediaConstraints()
        peer.createOffer(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                description ?: return
                // onCreateSuccess arrives on a WebRTC thread, so the local description and send
                // are moved to the session thread.
                postToSession {
                    // An offer for a connection that was closed meanwhile is dropped.
                    if (peerConnection !== peer) return@postToSession
                    peer.setLocalDescription(object : SimpleSdpObserver() {
                        override fun onSetFailure(error: String?) {
                            notifyStatus("Description locale impossible: $error")
                        }
                    }, description)
                    // The offer is sent without waiting for setLocalDescription to succeed; a
                    // failure there only produces a status.
                    sendJson(JSONObject().put("type", "webrtc-offer").put("sdp", description.description))
                    notifyStatus("Offre WebRTC envoyee")
                }
            }

            override fun onCreateFailure(error: String?) {
                notifyStatus("Offre WebRTC impossible: $error")
            }

            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) {
                notifyStatus("Description locale impossible: $error")
            }
        }, constraints)
    }

    /**
     * A blank sdp or a missing connection drops the answer silently.
     */
    private fun handleAnswer(payload: JSONObject) {
        val sdp = payload.optString("sdp")
        if (sdp.isBlank()) return
        val peer = peerConnection ?: return
        peer.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Posted so the queued candidates are added on the same thread that queues them,
                // and only once the remote description exists.
                postToSession {
                    notifyStatus("WebRTC connecte")
                    flushPendingCandidates()
                }
            }

            override fun onSetFailure(error: String?) {
                notifyStatus("Reponse WebRTC invalide: $error")
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Missing fields fall back to optString and optInt defaults; with no peer connection the
     * candidate is dropped instead of queued.
     */
    private fun handleCandidate(payload: JSONObject) {
        val candidate = payload.optJSONObject("candidate") ?: return
        val iceCandidate = IceCandidate(
            candidate.optString("sdpMid"),
            candidate.optInt("sdpMLineIndex"),
            candidate.optString("candidate")
        )
        val peer = peerConnection ?: return
        // Candidates added before a remote description would be rejected, so they wait in
        // pendingCandidates until handleAnswer succeeds.
        if (peer.remoteDescription == null) pendingCandidates.add(iceCandidate) else peer.addIceCandidate(iceCandidate)
    }

    /**
     * Copies and clears the queue before adding, so a candidate queued meanwhile is not lost or
     * added twice.
     */
    internal fun flushPendingCandidates() {
        val peer = peerConnection ?: return
        val candidates = pendingCandidates.toList()
        pendingCandidates.clear()
        candidates.forEach(peer::addIceCandidate)
    }

    /**
     * Field names match those read by handleCandidate, so both directions share one candidate
     * format.
     */
    private fun sendCandidate(candidate: IceCandidate) {
        sendJson(
            JSONObject()
                .put("type", "ice-candidate")
                .put("candidate", JSONObject()
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp)))
    }

    /**
     * Tags the caller's JSONObject with sender mobile, which the receiving side uses to drop its
     * own echoes; with no current socket the message is dropped.
     */
    internal fun sendJson(payload: JSONObject) {
        payload.put("sender", "mobile")
        webSocket?.send(payload.toString())
    }

    /**
     * released is checked both before posting and when the task runs, so work queued just before a
     * stop is skipped; any throw becomes an Erreur WebRTC status instead of crashing the session
     * thread.
     */
    private fun postToSession(block: () -> Unit) {
        if (released.get()) return
        sessionHandler.post {
            if (released.get()) return@post
            try {
                block()
            } catch (error: Throwable) {
                notifyStatus("Erreur WebRTC: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    /**
     * quitSafely lets tasks already due run first, but drops delayed ones such as a pending
     * reconnect or camera retry.
     */
    private fun releaseSessionThread() {
        sessionThread.quitSafely()
    }

    internal fun notifyStatus(message: String) {
        mainHandler.post { listener.onStatus(message) }
    }

    /**
     * Every callback is a no-op, so subclasses override only the ones they need.
     */
    internal open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * One EGL context with the peer factory built on it; the encoder and decoder factories depend
     * on that context.
     */
    internal data class SharedRuntime(val eglBase: EglBase, val factory: PeerConnectionFactory)

    /**
     * Holds the process-wide WebRTC runtime shared by every session, built once and never
     * released.
     */
    companion object {
        private const val VIDEO_CAPTURE_WIDTH = 960
        private const val VIDEO_CAPTURE_HEIGHT = 540
        private const val VIDEO_CAPTURE_FPS = 20
        private const val FALLBACK_CAPTURE_WIDTH = 640
        private const val FALLBACK_CAPTURE_HEIGHT = 480
        private const val FALLBACK_CAPTURE_FPS = 20
        /**
         * The audio bitrate and network priorities are well above video's, so audio is favoured
         * when bandwidth is short.
         */
        private const val AUDIO_BITRATE_PRIORITY = 4.0
        private const val AUDIO_MIN_BITRATE_BPS = 24_000
        private const val AUDIO_MAX_BITRATE_BPS = 64_000
        private const val VIDEO_BITRATE_PRIORITY = 0.5
        private const val VIDEO_MIN_BITRATE_BPS = 150_000
        private const val VIDEO_MAX_BITRATE_BPS = 900_000
        private const val NETWORK_PRIORITY_HIGH = 3
        private const val NETWORK_PRIORITY_LOW = 1
        private const val WEBRTC_LOG_TAG = "SosWebRtc"
        /**
         * Stays true after the first prewarm even if building fails, so prewarm launches at most
         * one thread per process.
         */
        internal val prewarmStarted = AtomicBoolean(false)
        @Volatile private var initialized = false
        @Volatile private var runtime: SharedRuntime? = null
        private val runtimeLock = Any()

        /**
         * Builds the runtime on a daemon thread so a later session start does not pay for native
         * initialization and EGL setup.
         */
        fun prewarm(context: Context) {
            // A runtime that already exists, or a prewarm already launched, makes this a no-op.
            if (runtime != null || !prewarmStarted.compareAndSet(false, true)) return
            thread(name = "SosWebRtcPrewarm", isDaemon = true) {
                sharedRuntime(context)
            }
        }

        /**
         * Double-checked: the volatile read avoids the lock once built, and the check under the
         * lock keeps a prewarm thread and a session start from building two factories.
         */
        internal fun sharedRuntime(context: Context): SharedRuntime {
            runtime?.let { return it }
            return synchronized(runtimeLock) {
                // Initialization must precede building the factory; initializeFactory's own flag
                // makes the repeat call from startInternal harmless.
                runtime ?: run {
                    initializeFactory(context)
                    val egl = EglBase.create()
                    val encoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
                    val decoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)
                    val options = PeerConnectionFactory.Options().apply {
                        // The built-in network monitor is disabled in the factory options.
                        disableNetworkMonitor = true
                    }
                    val peerFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory)
                        .createPeerConnectionFactory()
                    SharedRuntime(egl, peerFactory).also { runtime = it }
                }
            }
        }

        /**
         * Guarded by a volatile flag and the companion's own lock, so
         * PeerConnectionFactory.initialize runs only once per process.
         */
        private fun initializeFactory(context: Context) {
            if (initialized) return
            // Locks the companion object itself, separately from runtimeLock, which sharedRuntime
            // already holds when it calls in here.
            synchronized(this) {
                if (!initialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context)
                            .createInitializationOptions()
                    )
                    initialized = true
                }
            }
        }
    }
}
