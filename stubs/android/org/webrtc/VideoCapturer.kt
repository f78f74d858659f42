// Stand-in for the WebRTC Android SDK's capture side (org.webrtc): frames with real I420 planes, and no camera found.
package org.webrtc

import android.content.Context
import java.nio.ByteBuffer

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    @Throws(InterruptedException::class)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
    fun isScreencast(): Boolean
}

interface CameraVideoCapturer : VideoCapturer {
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)

    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String)
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isBackFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

class Camera1Enumerator(private val captureToTexture: Boolean) : CameraEnumerator {
    /**
     * No camera is ever listed, so createCapturer is never reached with a real name. The platform
     * enumerators list the device's cameras.
     */
    override val deviceNames: Array<String> get() = emptyArray()
    override fun isBackFacing(deviceName: String) = false
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null
}

class Camera2Enumerator(private val context: Context) : CameraEnumerator {
    override val deviceNames: Array<String> get() = emptyArray()
    override fun isBackFacing(deviceName: String) = false
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null

    companion object {
        /**
         * Always true here. Camera2Enumerator checks that every camera of the device supports
         * Camera2 beyond the legacy level.
         */
        @JvmStatic
        fun isSupported(context: Context) = true
    }
}

class SurfaceTextureHelper private constructor(private val threadName: String) {
    fun dispose() = Unit

    companion object {
        /**
         * Never null in this stub, and no thread or GL texture is made. The library returns null
         * when setup fails.
         */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}

class VideoFrame(val buffer: Buffer, val rotation: Int, private val timestampNs: Long) {
    fun retain() = buffer.retain()

    fun release() = buffer.release()

    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun retain()
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}

class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    override val dataY: ByteBuffer,
    override val strideY: Int,
    override val dataU: ByteBuffer,
    override val strideU: Int,
    override val dataV: ByteBuffer,
    override val strideV: Int,
) : VideoFrame.I420Buffer {
    override fun toI420(): VideoFrame.I420Buffer = this

    // The planes are heap memory that the garbage collector frees: retain and release need not count.
    override fun retain() = Unit

    override fun release() = Unit

    companion object {
        // Chroma planes are half the size in each direction, rounded up.
        @JvmStatic
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val chromaWidth = (width + 1) / 2
            val chromaHeight = (height + 1) / 2
            return JavaI420Buffer(
                width, height,
                ByteBuffer.allocate(width * height), width,
                ByteBuffer.allocate(chromaWidth * chromaHeight), chromaWidth,
                ByteBuffer.allocate(chromaWidth * chromaHeight), chromaWidth,
            )
        }
    }
}
