/*
 * Companion-device callback service that reacts when the system reports an associated device in
 * range. Both the AssociationInfo callback and the older address callback go through
 * handleDeviceAppeared. It starts SosForegroundService with a BLU_COMPANION_APPEARED action and
 * the address as extra. This happens only when the external Shelly button is enabled in
 * SecureDeviceStore and the reported address matches the stored button address. Disappearances are
 * only logged.
 */
package fr.quatania.sos.bluetooth

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.storage.SecureDeviceStore

class ShellyCompanionDeviceService : CompanionDeviceService() {

    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        handleDeviceAppeared(associationInfo.deviceMacAddress?.toString())
    }

    // Ancienne variante du rappel, par adresse.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onDeviceAppeared(address: String) {
        handleDeviceAppeared(address)
    }

    override fun onDeviceDisappeared(associationInfo: AssociationInfo) {
        Log.d(LOG_TAG, "Shelly compagnon hors portee: ${associationInfo.deviceMacAddress}")
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onDeviceDisappeared(address: String) {
        Log.d(LOG_TAG, "Shelly compagnon hors portee: $address")
    }

    private fun handleDeviceAppeared(address: String?) {
        val store = SecureDeviceStore(this)
        // The store is read fresh on each appearance, so toggling the setting takes effect without
        // re-registering anything.
        if (!store.isShellyExternalButtonEnabled) return
        val associated = store.bluButtonAddress
        // An association without a MAC address, or no stored button address, ends here; the match
        // ignores case.
        if (address.isNullOrBlank() || associated.isNullOrBlank() ||
            !address.equals(associated, ignoreCase = true)
        ) return

        Log.i(LOG_TAG, "Shelly compagnon detecte ecran eteint: $address")
        // Any failure to start the service is caught and logged, so the callback never throws.
        runCatching {
            ContextCompat.startForegroundService(
                this,
                Intent(this, SosForegroundService::class.java).apply {
                    action = "fr.quatania.sos.action.BLU_COMPANION_APPEARED"
                    putExtra("blu_address", address)
                },
            )
        }.onFailure {
            Log.e(LOG_TAG, "Impossible de reveiller la surveillance Shelly", it)
        }
    }

    companion object {
        private const val LOG_TAG = "ShellyCompanion"
    }
}
