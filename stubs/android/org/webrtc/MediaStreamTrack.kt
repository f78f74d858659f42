// Stand-in for the WebRTC Android SDK's tracks and media sources (org.webrtc): plain holders, no microphone or camera.
package org.webrtc

open class MediaStreamTrack internal constructor(internal val id: String, internal val kind: String) {
    internal var enabled = true
        private set
    private var disposed = false

    fun setEnabled(enable: Boolean): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        enabled = enable
        return true
    }

    fun dispose() {
        disposed = true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    internal var volume = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video")

class AudioSource internal constructor(private val constraints: MediaConstraints) {
    fun dispose() = Unit
}

class VideoSource internal constructor(private val isScreencast: Boolean) {
    private var capturing = false
    private var framesCaptured = 0L

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            capturing = success
        }

        override fun onCapturerStopped() {
            capturing = false
        }

        // No encoder here: a frame ends at the source, which does not keep it past the call.
        override fun onFrameCaptured(frame: VideoFrame) {
            if (capturing) framesCaptured++
        }
    }

    fun dispose() {
        capturing = false
    }
}
