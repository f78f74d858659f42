/*
 * Wraps a CapturerObserver so that each frame first reaches the real observer and is then offered
 * to MobileWebRtcPreview under the session's event id. When capture stops, that preview is
 * cleared.
 */
package fr.quatania.sos.webrtc

import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

internal class PreviewCapturerObserver(
  private val delegate: CapturerObserver,
  private val session: MobileWebRtcSession
) : CapturerObserver by delegate {
  override fun onFrameCaptured(frame: VideoFrame) {
    delegate.onFrameCaptured(frame)
    // Preview errors are swallowed here, so they never interrupt frame delivery.
    runCatching {
      MobileWebRtcPreview.offerFrame(session.eventId, frame)
    }
  }

  override fun onCapturerStopped() {
    delegate.onCapturerStopped()
    MobileWebRtcPreview.clear(session.eventId)
  }
}
