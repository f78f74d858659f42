/*
 * Turns an alarm from the case into an external SOS request by starting the SOS foreground service
 * with an intent that tags where the request came from. The returned result only confirms that the
 * request was sent.
 */
package fr.quatania.sos.ble.safee

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.storage.SecureDeviceStore

class SafeeCaseSosAdapter(
    private val context: Context,
    private val store: SecureDeviceStore
) {
    private val appContext = context.applicationContext

    suspend fun triggerFromAlarmOn(): SafeeCaseSosResult {
        val intent = Intent(appContext, SosForegroundService::class.java).apply {
            action = "fr.quatania.sos.action.TRIGGER_EXTERNAL_SOS"
            putExtra("external_source", "safee_case")
            putExtra("external_label", "Safee Case")
            putExtra("external_history_type", "SAFEE_CASE")
            // The deterrence audio extra is added only when the store allows the siren for
            // Bluetooth sources.
            if (store.canPlaySiren(SosSirenSource.BLUETOOTH)) {
                putExtra("deterrence_audio", true)
            }
        }
        // Android requires the service to call startForeground soon after it starts this way.
        ContextCompat.startForegroundService(appContext, intent)
        return SafeeCaseSosResult.Requested
    }
}
