/*
 * Applies the offer as the local description while a peer connection exists; LocalOfferSdpObserver
 * sends it on success. With no connection, nothing happens.
 */
package fr.quatania.sos.webrtc

import org.webrtc.SessionDescription

private class SetLocalOfferTask(
  private val session: MobileWebRtcSession,
  private val description: SessionDescription
) : () -> Unit {
  override fun invoke() {
    val peerConnection = session.peerConnection ?: return
    peerConnection.setLocalDescription(LocalOfferSdpObserver(session, description), description)
  }
}
