/*
 * Passes a text signaling message unchanged to the session's handleSignal.
 */
package fr.quatania.sos.webrtc

private class SignalMessageTask(
  private val session: MobileWebRtcSession,
  private val text: String
) : () -> Unit {
  override fun invoke() {
    session.handleSignal(text)
  }
}
