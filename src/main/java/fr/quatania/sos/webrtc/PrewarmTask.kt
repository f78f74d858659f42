/*
 * Builds the shared runtime from the application context, then clears prewarmStarted even if that
 * throws, so a later prewarm can start.
 */
package fr.quatania.sos.webrtc

import android.content.Context

private class PrewarmTask(
  private val context: Context
) : () -> Unit {
  override fun invoke() {
    try {
      MobileWebRtcSession.sharedRuntime(context.applicationContext)
    } finally {
      MobileWebRtcSession.prewarmStarted.set(false)
    }
  }
}
