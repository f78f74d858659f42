/*
 * Decodes a binary signaling frame as UTF-8 text and passes it to handleSignal.
 */
package fr.quatania.sos.webrtc

import okio.ByteString

private class SignalBytesTask(
  private val session: MobileWebRtcSession,
  private val bytes: ByteString
) : () -> Unit {
  override fun invoke() {
    session.handleSignal(bytes.utf8())
  }
}
