/*
 * Recovers from camera failures in two stages, chosen by cameraRecoveryAttempted. The first
 * failure replaces the capturer with a legacy-preferring one at 640x480 and 20 fps. The second
 * failure drops the camera and switches to synthetic frames. Each stage increments
 * cameraGeneration, so tasks queued for an older capturer return without acting.
 */
package fr.quatania.sos.webrtc

import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

private class RecoverCameraTask(
  private val generation: Int,
  private val session: MobileWebRtcSession,
  private val reason: String
) : () -> Unit {
  override fun invoke() {
    // This task is stale because a newer capturer generation exists, so it must not tear that
    // capturer down.
    if (generation != session.cameraGeneration) return

    // Second failure: give up on the camera and switch to synthetic frames.
    if (session.cameraRecoveryAttempted) {
      session.notifyStatus("Camera indisponible: $reason")
      runCatching { session.videoCapturer?.stopCapture() }
      runCatching { session.videoCapturer?.dispose() }
      session.videoCapturer = null
      // After this increment, failures reported by the discarded capturer no longer match the
      // current generation.
      session.cameraGeneration += 1

      // Without a helper and a source there is nothing to feed, so the session is left with no
      // capturer.
      val helper = session.surfaceTextureHelper ?: return
      val source = session.videoSource ?: return
      session.startSyntheticFallback(helper, source)
      return
    }

    // First failure: retry once with a compatible camera setup.
    session.cameraRecoveryAttempted = true
    session.notifyStatus("Repli camera compatible: $reason")
    runCatching { session.videoCapturer?.stopCapture() }
    runCatching { session.videoCapturer?.dispose() }
    session.videoCapturer = null

    val helper = session.surfaceTextureHelper ?: return
    val source = session.videoSource ?: return
    // The incremented value is passed to createCameraCapturer, which ties the fallback capturer to
    // this new generation.
    session.cameraGeneration += 1
    val fallbackCapturer = session.createCameraCapturer(preferLegacy = true, generation = session.cameraGeneration)
    if (fallbackCapturer == null) {
      session.startSyntheticFallback(helper, source)
      return
    }

    // If starting the fallback throws, it is disposed and synthetic frames take over;
    // cameraRecoveryAttempted is already true.
    runCatching {
      session.startCapturer(
        capturer = fallbackCapturer,
        surfaceTextureHelper = helper,
        videoSource = source,
        width = 640,
        height = 480,
        framerate = 20
      )
    }.onFailure {
      fallbackCapturer.dispose()
      session.startSyntheticFallback(helper, source)
    }
  }
}
