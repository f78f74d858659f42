/*
 * Logs failed companion captures as Android warnings under a fixed service tag.
 */
package fr.quatania.sos

import android.util.Log

internal object CompanionCaptureMessageLogger : (String) -> Unit {
  override fun invoke(message: String) {
    Log.w("ShellyBluService", "Capture compagnon indisponible: $message")
  }
}
