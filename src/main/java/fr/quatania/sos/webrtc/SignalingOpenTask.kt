/*
 * Once signaling opens, resets the reconnect attempt counter to zero and posts a connected status.
 */
package fr.quatania.sos.webrtc

private class SignalingOpenTask(
  private val session: MobileWebRtcSession
) : () -> Unit {
  override fun invoke() {
    session.signalingReconnectAttempts = 0
    session.notifyStatus("Signalisation WebRTC connectee")
  }
}
