/*
 * Keeps the service's stored device settings in step with the server and manages the SIA fallback
 * path for SOS events. The refresh copies server config into the store and then stops Bluetooth
 * monitoring or the SafeeCase service when the matching button mode is now off. The status check
 * decides whether a local fallback is still needed, and each attempt is logged back. Every call
 * quietly does nothing without a stored base URL and mobile token.
 */
package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.storage.SecureDeviceStore
import java.util.Locale

class SosForegroundService : Service(), SensorEventListener {
    private lateinit var store: SecureDeviceStore

    private suspend fun refreshMobileDeviceConfigForService() {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        val config = runCatching {
            SosApi(baseUrl).fetchDeviceConfig(token)
        }.getOrNull() ?: return
        store.bluBeaconEnabled = config.beaconEnabled
        store.updateExternalButtonMode(config.externalButtonMode)
        store.updateMobileAppMode(config.mobileAppMode)
        // These checks must follow the mode updates above, because they read the modes just
        // stored.
        if (!store.isShellyExternalButtonEnabled()) stopBluetoothMonitoring()
        if (!store.isSafeeCaseExternalButtonEnabled()) SafeeCaseForegroundService.stop(this)
        // A null mobileSia stores null, clearing the previous SIA config.
        store.mobileSiaConfigJson = config.mobileSia?.toJson()?.toString()
        store.mobileSiaSyncedAt = System.currentTimeMillis()
    }

    // Any missing credentials or lookup failure counts as "still needed".
    private suspend fun mobileSiaFallbackStillNeeded(eventId: String): Boolean {
        val baseUrl = store.apiBaseUrl ?: return true
        val token = store.mobileToken ?: return true
        val status = runCatching {
            // Locale.ROOT keeps the uppercase comparison independent of the device locale, so
            // "resolved" matches "RESOLVED".
            SosApi(baseUrl).fetchEventStatus(token, eventId).status.uppercase(Locale.ROOT)
        }.getOrNull() ?: return true
        return status !in MOBILE_SIA_CONFIRMED_STATUSES
    }

    private suspend fun reportMobileSiaFallback(eventId: String, reason: String, result: MobileSiaSendResult, eventKind: String = "SOS_FALLBACK") {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // Failures are swallowed, so a logging error never interrupts the fallback flow.
        runCatching {
            SosApi(baseUrl).logMobileSiaAttempt(
                token = token,
                sosEventId = eventId,
                eventKind = eventKind,
                fallbackReason = reason,
                result = result
            )
        }
    }

    companion object {
        /**
         * This set includes cancelled and failed states, so those also count as handled and stop
         * the fallback.
         */
        private val MOBILE_SIA_CONFIRMED_STATUSES = setOf(
            "ACKNOWLEDGED",
            "ACCEPTED",
            "DISPATCHING",
            "DISPATCH_ACKNOWLEDGED",
            "DISPATCH_ACCEPTED",
            "CANCELLED",
            "RESOLVED",
            "FAILED",
            "DISPATCH_FAILED"
        )
    }
}
