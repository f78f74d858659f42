/*
 * When signaling closes, releases peer resources, posts a status, then schedules a signaling
 * reconnect.
 */
package fr.quatania.sos.webrtc

private class SignalingClosedTask(
  private val session: MobileWebRtcSession
) : () -> Unit {
  override fun invoke() {
    session.closePeerResources()
    session.notifyStatus("Signalisation WebRTC fermee, reconnexion...")
    session.scheduleSignalingReconnect()
  }
}
