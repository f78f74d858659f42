// Stand-in for the WebRTC Android SDK's factory, EGL base and codec factories (org.webrtc): no native library loads.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PeerConnectionFactory private constructor(
    private val options: Options?,
    private val videoEncoderFactory: VideoEncoderFactory?,
    private val videoDecoderFactory: VideoDecoderFactory?,
) {
    // Observers are called on this factory's own signaling thread, never on the caller's.
    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "signaling_thread").apply { isDaemon = true }
    }

    /**
     * Never null in this stub, unlike libwebrtc, which returns null when creation fails.
     */
    fun createPeerConnection(
        configuration: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(configuration, observer, signalingThread)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    /**
     * The source is ignored in this stub, so the track is not fed by it.
     */
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack(id)

    class InitializationOptions private constructor(private val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions() = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Options {
        var disableNetworkMonitor = false
    }

    class Builder internal constructor() {
        private var options: Options? = null
        private var encoderFactory: VideoEncoderFactory? = null
        private var decoderFactory: VideoDecoderFactory? = null

        fun setOptions(options: Options) = apply { this.options = options }

        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = apply { encoderFactory = factory }

        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = apply { decoderFactory = factory }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            checkNotNull(initializationOptions) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(options, encoderFactory, decoderFactory)
        }
    }

    companion object {
        @Volatile private var initializationOptions: InitializationOptions? = null

        // There is no native library to load: initializing only records the options.
        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initializationOptions = options
        }

        @JvmStatic
        fun builder() = Builder()
    }
}

class EglBase private constructor() {
    // No EGL display here: the context is a token handed to the codec factories and texture helpers.
    class Context internal constructor()

    val eglBaseContext = EglBase.Context()

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    private val eglContext: EglBase.Context?,
    private val hardwareVp8: Boolean,
    private val h264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(private val eglContext: EglBase.Context?) : VideoDecoderFactory
