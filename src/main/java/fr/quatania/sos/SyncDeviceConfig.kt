/*
 * Fetches the device configuration, persists it in the store, mirrors it into the activity's
 * fields, and then applies the external button mode. If the fetch throws, the cached SIA
 * configuration is reloaded instead.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

internal suspend fun MainActivity.syncDeviceConfig(apiBaseUrl: String, token: String) {
    runCatching { SosApi(apiBaseUrl).fetchDeviceConfig(token) }
        .onSuccess { config ->
            store.bluBeaconEnabled = config.beaconEnabled
            store.updateExternalButtonMode(config.externalButtonMode)
            // This is read back from the store after the update, so the field holds what the store
            // kept rather than the raw server value.
            externalButtonMode = store.externalButtonMode
            store.updateMobileAppMode(config.mobileAppMode)
            mobileAppMode = store.mobileAppMode
            mobileSiaConfig = config.mobileSia
            store.mobileSiaConfigJson = config.mobileSia?.toJson()?.toString()
            store.mobileSiaSyncedAt = System.currentTimeMillis()
            // On both paths, the last SIA send result comes only from local storage.
            mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
            applyExternalButtonMode()
        }
        .onFailure {
            // Fall back to the locally cached SIA configuration
            mobileSiaConfig = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
            mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
        }
}
