/*
 * Flushes queued candidates on the session, then posts the answer-received status.
 */
package fr.quatania.sos.webrtc

private class AnswerSetTask(
  private val session: MobileWebRtcSession
) : () -> Unit {
  override fun invoke() {
    session.flushPendingCandidates()
    session.notifyStatus("Reponse WebRTC recue")
  }
}
