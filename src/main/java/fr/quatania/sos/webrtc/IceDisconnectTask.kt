/*
 * Releases the session's peer resources, then posts a status saying the stream stopped and a
 * reconnection is possible.
 */
package fr.quatania.sos.webrtc

private class IceDisconnectTask(
  private val session: MobileWebRtcSession
) : () -> Unit {
  override fun invoke() {
    session.closePeerResources()
    session.notifyStatus("Flux interrompu, reconnexion possible")
  }
}
