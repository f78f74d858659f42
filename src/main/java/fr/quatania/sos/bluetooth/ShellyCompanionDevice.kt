/*
 * Wraps the Android 12+ companion-device manager for one Bluetooth address. It checks whether the
 * address is associated, starts or restarts presence observation, and removes the association.
 * Every public entry point returns false or does nothing below API 31. The observation calls first
 * confirm the address is among the app's associations, so callers may pass a null or blank
 * address. Manager failures are caught with runCatching and become false or a log line instead of
 * an exception, and address matching ignores case throughout.
 */
package fr.quatania.sos.bluetooth

import android.annotation.SuppressLint
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Coeur système du mode « écran éteint » pour un Shelly.
 *
 * Android 12 (API 31) expose une association compagnon. Une fois cette
 * association créée, le système peut signaler la présence de l'appareil
 * associé.
 */
object ShellyCompanionDevice {

    private const val LOG_TAG = "ShellyCompanion"

    /**
     * True only from API 31 when the device declares the companion-setup feature; isAssociated and
     * removeAssociation both depend on it.
     */
    fun isSupported(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)

    @SuppressLint("MissingPermission")
    fun isAssociated(context: Context, address: String?): Boolean {
        // A null or blank address returns false before the system service is fetched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isSupported(context) || address.isNullOrBlank()) {
            return false
        }
        return isAssociatedApi31(context, address)
    }

    private fun isAssociatedApi31(context: Context, address: String?): Boolean {
        val manager = context.getSystemService(CompanionDeviceManager::class.java)!!
        return runCatching {
            // From API 33, associations are compared by their device MAC address. Below that, the
            // deprecated list of plain address strings is searched. Any exception from either path
            // yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.myAssociations.any { association ->
                    association.deviceMacAddress?.toString()
                        .equals(address, ignoreCase = true)
                }
            } else {
                @Suppress("DEPRECATION")
                manager.associations.any { it.equals(address, ignoreCase = true) }
            }
        }.getOrDefault(false)
    }

    @SuppressLint("MissingPermission")
    fun startObserving(context: Context, address: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isAssociated(context, address)) {
            return false
        }
        // The !! cannot fail here, because isAssociated has already returned false for a null or
        // blank address.
        return startObservingApi31(context, address!!)
    }

    private fun startObservingApi31(context: Context, address: String): Boolean =
        runCatching {
            val manager = context.getSystemService(CompanionDeviceManager::class.java)!!
            manager.startObservingDevicePresence(address)
            Log.i(LOG_TAG, "Observation compagnon active pour $address")
        }.map { true }.recover { error ->
            if (error is IllegalStateException) {
                Log.i(LOG_TAG, "Observation compagnon deja active pour $address")
                true
            } else {
                Log.e(LOG_TAG, "Impossible d'observer le Shelly compagnon", error)
                false
            }
        }.getOrDefault(false)

    @SuppressLint("MissingPermission")
    fun restartObserving(context: Context, address: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isAssociated(context, address)) {
            return false
        }
        return restartObservingApi31(context, address!!)
    }

    /**
     * Stops observation first, only logging a failure, then goes back through the public
     * startObserving, so the association is checked again before restarting.
     */
    private fun restartObservingApi31(context: Context, address: String): Boolean {
        val manager = context.getSystemService(CompanionDeviceManager::class.java)!!
        runCatching {
            manager.stopObservingDevicePresence(address)
        }.onFailure { Log.d(LOG_TAG, "Arret observation compagnon ignore pour $address: ${it.message}") }
        return startObserving(context, address)
    }

    @SuppressLint("MissingPermission")
    fun removeAssociation(context: Context, address: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isSupported(context) || address.isNullOrBlank()) {
            return
        }
        removeAssociationApi31(context, address)
    }

    private fun removeAssociationApi31(context: Context, address: String) {
        val manager = context.getSystemService(CompanionDeviceManager::class.java)!!
        // A failure to stop observing is swallowed silently, so dissociation is still attempted.
        runCatching { manager.stopObservingDevicePresence(address) }
        runCatching {
            // On API 33+, every association whose MAC matches is removed by id, so duplicates are
            // all dropped. Older versions dissociate by address string. A failure is logged as a
            // warning, never thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.myAssociations
                    .filter {
                        it.deviceMacAddress?.toString()
                            .equals(address, ignoreCase = true)
                    }
                    .forEach { manager.disassociate(it.id) }
            } else {
                @Suppress("DEPRECATION")
                manager.disassociate(address)
            }
        }.onFailure { Log.w(LOG_TAG, "Dissociation compagnon incomplete pour $address", it) }
    }
}
