/*
 * Handles the result of applying a local offer. On success it sends the offer SDP through
 * session.sendJson as a webrtc-offer JSON message. On failure it posts the error as a status.
 * Other SdpObserver callbacks go to SimpleSdpObserver.
 */
package fr.quatania.sos.webrtc

import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class LocalOfferSdpObserver(
  private val session: MobileWebRtcSession,
  private val description: SessionDescription
) : SdpObserver by MobileWebRtcSession.SimpleSdpObserver() {
  /**
   * The offer is sent only after the local description has been applied.
   */
  override fun onSetSuccess() {
    session.sendJson(
      JSONObject()
        .put("type", "webrtc-offer")
        .put("sdp", description.description)
    )
  }

  override fun onSetFailure(error: String?) {
    session.notifyStatus("Description locale impossible: $error")
  }
}
