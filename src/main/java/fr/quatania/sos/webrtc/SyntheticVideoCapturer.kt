/*
 * Generates I420 video frames on its own HandlerThread, behind the WebRTC VideoCapturer interface.
 * initialize stores the observer. startCapture clamps the format and starts a runnable that posts
 * itself again after each frame. stopCapture clears running, delivers the stop notification on
 * that thread, then quits the thread. Each frame draws a pattern that shifts with a frame counter,
 * plus a bright marker square.
 */
package fr.quatania.sos.webrtc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

class SyntheticVideoCapturer : VideoCapturer {
  private var observer: CapturerObserver? = null
  private var thread: HandlerThread? = null
  private var handler: Handler? = null
  /**
   * Makes start and stop idempotent and gates the frame loop; once cleared, the next tick neither
   * emits a frame nor reposts itself.
   */
  private var running = false
  private var width = 640
  private var height = 480
  private var framerate = 15
  /**
   * Frame counter that drives both the pattern offset and the marker position.
   */
  private var frameIndex = 0

  override fun initialize(
    surfaceTextureHelper: SurfaceTextureHelper?,
    applicationContext: Context?,
    capturerObserver: CapturerObserver?
  ) {
    observer = capturerObserver
  }

  override fun startCapture(width: Int, height: Int, framerate: Int) {
    if (running) return
    // The format is clamped to at least 160x120 and to 1–30 fps; for example, startCapture(100,
    // 90, 60) runs at 160x120 and 30 fps.
    this.width = width.coerceAtLeast(160)
    this.height = height.coerceAtLeast(120)
    this.framerate = framerate.coerceIn(1, 30)
    running = true
    // Each start creates a fresh thread, because stopCapture quits the previous one.
    thread = HandlerThread("SosSyntheticVideo").also { it.start() }
    handler = Handler(thread!!.looper)
    // The observer learns that capture started before the first frame is posted.
    observer?.onCapturerStarted(true)
    handler?.post(frameRunnable)
  }

  @Throws(InterruptedException::class)
  override fun stopCapture() {
    if (!running) return
    // Clearing running first makes any already queued frame tick return without emitting or
    // reposting.
    running = false
    val localThread = thread
    val localHandler = handler
    // Notify the observer on the capture thread and wait briefly for it.
    val latch = CountDownLatch(1)
    localHandler?.post {
      observer?.onCapturerStopped()
      latch.countDown()
    }
    // Waits at most two seconds; on timeout the method continues and quits the thread anyway.
    latch.await(2, TimeUnit.SECONDS)
    localThread?.quitSafely()
    thread = null
    handler = null
  }

  /**
   * Nothing is restarted here; the running loop reads the new values at its next frame and delay
   * computation.
   */
  override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
    this.width = width.coerceAtLeast(160)
    this.height = height.coerceAtLeast(120)
    this.framerate = framerate.coerceIn(1, 30)
  }

  override fun dispose() {
    // Errors from stopping, including an interrupted wait, are ignored, so the observer is still
    // cleared.
    runCatching { stopCapture() }
    observer = null
  }

  override fun isScreencast(): Boolean = false

  private val frameRunnable = object : Runnable {
    override fun run() {
      if (!running) return
      emitFrame()
      // The delay is 1000/framerate ms, floored at 16; 15 fps gives 66 ms and 30 fps gives 33 ms.
      handler?.postDelayed(this, max(16L, 1000L / max(1, framerate).toLong()))
    }
  }

  private fun emitFrame() {
    // The size is read once, so a format change from another thread applies from the next frame.
    val frameWidth = width
    val frameHeight = height
    val buffer = JavaI420Buffer.allocate(frameWidth, frameHeight)
    // Post-increment: this frame uses the current count and the next frame sees it plus one.
    val offset = frameIndex++
    fillPlane(buffer.dataY, buffer.strideY, frameWidth, frameHeight, offset, luma = true)
    // I420 chroma planes are half size in each dimension, so 640x480 fills U and V at 320x240,
    // each with its own offset.
    fillPlane(buffer.dataU, buffer.strideU, frameWidth / 2, frameHeight / 2, offset + 25, luma = false)
    fillPlane(buffer.dataV, buffer.strideV, frameWidth / 2, frameHeight / 2, offset + 90, luma = false)
    drawMarker(buffer.dataY, buffer.strideY, frameWidth, frameHeight, offset)
    // Rotation is 0 and the timestamp is monotonic in nanoseconds; release after delivery drops
    // this capturer's reference to the buffer.
    val frame = VideoFrame(buffer, 0, System.nanoTime())
    observer?.onFrameCaptured(frame)
    frame.release()
  }

  private fun fillPlane(
    data: ByteBuffer,
    stride: Int,
    planeWidth: Int,
    planeHeight: Int,
    offset: Int,
    luma: Boolean
  ) {
    for (y in 0 until planeHeight) {
      for (x in 0 until planeWidth) {
        // Luma runs 72–167 along x and adds 36 on alternating 24-row bands; for example, x=0,
        // offset=0, y=30 gives 72+36 = 108.
        val value = if (luma) {
          (x + offset) % 96 + 72 + (y / 24 % 2) * 36
        } else {
          (x * 3 + y * 2 + offset) % 56 + 96
        }
        // The absolute put at y*stride+x respects row padding and leaves the buffer position
        // unchanged.
        data.put(y * stride + x, value.toByte())
      }
    }
  }

  // Bright square that moves horizontally with each frame.
  private fun drawMarker(data: ByteBuffer, stride: Int, width: Int, height: Int, frame: Int) {
    // The marker is width/10 pixels square, at least 24; 640 wide gives 64.
    val markerSize = max(24, width / 10)
    // The marker moves 7 pixels per frame and wraps within width minus markerSize; at 640 wide,
    // frame 100 gives 700 % 576 = 124.
    val x0 = frame * 7 % max(1, width - markerSize)
    val y0 = height / 2 - markerSize / 2
    // Both loops are clamped to the plane, so a marker near the edge is cut off rather than
    // written out of bounds.
    for (y in y0 until (y0 + markerSize).coerceAtMost(height)) {
      for (x in x0 until (x0 + markerSize).coerceAtMost(width)) {
        // 235 is nominal white in video-range luma.
        data.put(y * stride + x, 235.toByte())
      }
    }
  }
}
