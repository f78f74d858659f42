/*
 * On a signaling error, releases peer resources, posts the throwable's message as a status, then
 * schedules a signaling reconnect.
 */
package fr.quatania.sos.webrtc

private class SignalingFailureTask(
  private val session: MobileWebRtcSession,
  private val t: Throwable
) : () -> Unit {
  override fun invoke() {
    session.closePeerResources()
    session.notifyStatus("Signalisation WebRTC en erreur: ${t.message}, reconnexion...")
    session.scheduleSignalingReconnect()
  }
}
