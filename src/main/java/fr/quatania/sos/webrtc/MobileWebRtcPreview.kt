/*
 * Turns a throttled sample of incoming WebRTC frames into small square preview bitmaps that are
 * published through a StateFlow. offerFrame accepts at most one frame per interval, and only while
 * no conversion is pending. It retains the frame and posts it to a dedicated handler thread. There
 * frameToBitmap undoes the frame's rotation and samples each preview pixel from an I420 copy. The
 * bitmap is published only if its event is still active, and clear holds the same object lock
 * while it resets the event, the state and the throttle.
 */
package fr.quatania.sos.webrtc

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.VideoFrame

/**
 * Publishes a tiny WebRTC preview for the SOS orb.
 *
 * The preview is a low-resolution square frame cropped from the centre of the
 * incoming WebRTC frames.
 */
object MobileWebRtcPreview {
    private const val PREVIEW_SIZE = 88
    private const val PREVIEW_INTERVAL_MS = 125L

    private val _state = MutableStateFlow<WebRtcOrbPreview?>(null)
    val state: StateFlow<WebRtcOrbPreview?> = _state.asStateFlow()

    private val previewThread = HandlerThread("SosWebRtcOrbPreview").apply { start() }
    private val previewHandler = Handler(previewThread.looper)
    private val conversionInFlight = AtomicBoolean(false)

    @Volatile private var activeEventId: String? = null
    @Volatile private var lastPreviewAt = 0L

    fun offerFrame(eventId: String, frame: VideoFrame) {
        val now = SystemClock.elapsedRealtime()
        // Frames that arrive within 125 ms of the last accepted one are dropped. After clear()
        // lastPreviewAt is 0, so the next frame passes.
        if (now - lastPreviewAt < PREVIEW_INTERVAL_MS) return
        // Frames that arrive while a conversion is pending are dropped rather than queued. The
        // posted task's finally block resets this flag.
        if (!conversionInFlight.compareAndSet(false, true)) return
        lastPreviewAt = now
        activeEventId = eventId
        // The frame is used after this method returns, so it is retained here and released in the
        // posted task's finally block.
        frame.retain()
        previewHandler.post {
            try {
                val bitmap = frameToBitmap(frame)
                // A clear() or a newer event since posting discards this result instead of
                // publishing a stale preview; the lock keeps a clear() from coming between the
                // check and the publication.
                synchronized(this) {
                    if (bitmap != null && activeEventId == eventId) {
                        _state.value = WebRtcOrbPreview(eventId, bitmap, SystemClock.elapsedRealtime())
                    }
                }
            } catch (_: Throwable) {
                // Preview conversion failures are ignored.
            } finally {
                frame.release()
                conversionInFlight.set(false)
            }
        }
    }

    @Synchronized
    fun clear(eventId: String? = null) {
        val current = _state.value
        // When an id is given, the clear is ignored unless it matches the published preview or the
        // event being converted. A null id clears unconditionally.
        if (eventId != null && current?.eventId != eventId && activeEventId != eventId) return
        activeEventId = null
        _state.value = null
        lastPreviewAt = 0L
    }

    private fun frameToBitmap(frame: VideoFrame): Bitmap? {
        val i420 = try {
            frame.buffer.toI420()
        } catch (_: Throwable) {
            null
        } ?: return null
        return try {
            val srcW = i420.width
            val srcH = i420.height
            if (srcW <= 0 || srcH <= 0) return null
            // Normalises the rotation to 0..359, so -90 becomes 270.
            val rotation = ((frame.rotation % 360) + 360) % 360
            // For example, a 640x480 frame rotated 90 is seen as 480x640, which gives crop 480,
            // cropX 0 and cropY 80.
            val visibleW = if (rotation == 90 || rotation == 270) srcH else srcW
            val visibleH = if (rotation == 90 || rotation == 270) srcW else srcH
            val crop = minOf(visibleW, visibleH)
            val cropX = (visibleW - crop) / 2
            val cropY = (visibleH - crop) / 2
            val pixels = IntArray(PREVIEW_SIZE * PREVIEW_SIZE)
            for (y in 0 until PREVIEW_SIZE) {
                // Nearest-neighbour sampling: in that example, preview row 44 reads visible row 80
                // + 44*480/88 = 320.
                val visibleY = cropY + (y * crop / PREVIEW_SIZE)
                for (x in 0 until PREVIEW_SIZE) {
                    val visibleX = cropX + (x * crop / PREVIEW_SIZE)
                    val (srcX, srcY) = sourcePointForRotation(visibleX, visibleY, srcW, srcH, rotation)
                    pixels[y * PREVIEW_SIZE + x] = sampleI420(i420, srcX, srcY)
                }
            }
            Bitmap.createBitmap(pixels, PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            null
        } finally {
            // Releases the I420 copy on every path, including the early return and failures.
            i420.release()
        }
    }

    private fun sourcePointForRotation(
        rotatedX: Int,
        rotatedY: Int,
        srcW: Int,
        srcH: Int,
        rotation: Int,
    ): Pair<Int, Int> {
        // Maps a visible point back to the unrotated buffer. Rotations other than 90, 180 or 270
        // are treated as 0.
        return when (rotation) {
            90 -> {
                val srcX = rotatedY
                val srcY = srcH - 1 - rotatedX
                srcX.coerceIn(0, srcW - 1) to srcY.coerceIn(0, srcH - 1)
            }
            180 -> {
                val srcX = srcW - 1 - rotatedX
                val srcY = srcH - 1 - rotatedY
                srcX.coerceIn(0, srcW - 1) to srcY.coerceIn(0, srcH - 1)
            }
            270 -> {
                val srcX = srcW - 1 - rotatedY
                val srcY = rotatedX
                srcX.coerceIn(0, srcW - 1) to srcY.coerceIn(0, srcH - 1)
            }
            else -> rotatedX.coerceIn(0, srcW - 1) to rotatedY.coerceIn(0, srcH - 1)
        }
    }

    private fun sampleI420(buffer: VideoFrame.I420Buffer, x: Int, y: Int): Int {
        val yData = buffer.dataY
        val uData = buffer.dataU
        val vData = buffer.dataV
        val yPos = y * buffer.strideY + x
        val yy = yData.get(yPos).toInt() and 0xFF
        // The chroma planes are half resolution in both axes, so one U and V sample covers a 2x2
        // block of luma.
        val uu = uData.get((y / 2) * buffer.strideU + x / 2).toInt() and 0xFF
        val vv = vData.get((y / 2) * buffer.strideV + x / 2).toInt() and 0xFF
        val u = uu - 128
        val v = vv - 128
        // Integer YUV-to-RGB with coefficients scaled by 256 and +128 for rounding. For example,
        // Y=235 with neutral chroma gives (298*219+128) shr 8 = 255.
        val c = yy - 16
        val r = clampColor((298 * c + 409 * v + 128) shr 8)
        val g = clampColor((298 * c - 100 * u - 208 * v + 128) shr 8)
        val b = clampColor((298 * c + 516 * u + 128) shr 8)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun clampColor(value: Int): Int = value.coerceIn(0, 255)
}
