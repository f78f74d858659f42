/*
 * Keeps the state of one Safee case in the private "safee_case_store" SharedPreferences file, and
 * each property reads and writes its own key. Every setter applies its own edit, so a method that
 * sets several properties makes several separate writes. Scan and connection events go through
 * markDetected, associate, markConnecting, markConnected and markUnavailable, which update the
 * device fields and the stored connection state. snapshot collects all values into one object, and
 * forget clears the device data but keeps the enabled and supervision flags.
 */
package fr.quatania.sos.ble.safee

import android.content.Context
import androidx.core.content.edit

/**
 * Présence Safee stockée localement. Aucun champ ne porte de donnée personnelle de Safee, de
 * patient, d'alerte ou de position.
 */
class SafeeCaseRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "safee_case_store",
        Context.MODE_PRIVATE,
    )

    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        set(value) = preferences.edit { putBoolean(KEY_ENABLED, value) }

    /**
     * Defaults to true when the key has never been written, while enabled defaults to false.
     */
    var supervisionEnabled: Boolean
        get() = preferences.getBoolean(KEY_SUPERVISION_ENABLED, true)
        set(value) = preferences.edit { putBoolean(KEY_SUPERVISION_ENABLED, value) }

    var deviceName: String?
        get() = preferences.getString(KEY_DEVICE_NAME, null)
        set(value) = preferences.edit { putString(KEY_DEVICE_NAME, value) }

    var deviceAddress: String?
        get() = preferences.getString(KEY_DEVICE_ADDRESS, null)
        set(value) = preferences.edit { putString(KEY_DEVICE_ADDRESS, value) }

    /**
     * Epoch milliseconds, taken from the scan's detectedAt or from the clock in markConnected; 0
     * means the case was never seen.
     */
    var lastSeenAt: Long
        get() = preferences.getLong(KEY_LAST_SEEN_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_LAST_SEEN_AT, value) }

    /**
     * Stored as received from the scan result or connection, with 0 when nothing has been stored.
     */
    var bondState: Int
        get() = preferences.getInt(KEY_BOND_STATE, 0)
        set(value) = preferences.edit { putInt(KEY_BOND_STATE, value) }

    /** Pourcentage de batterie, conservé également après fermeture de l'application. */
    var batteryPercent: Int?
        get() = if (preferences.contains(KEY_BATTERY_PERCENT)) {
            // The default of 0 is never returned, because contains was checked first.
            preferences.getInt(KEY_BATTERY_PERCENT, 0)
        } else {
            null
        }
        set(value) = preferences.edit {
            // Writing null removes the key, so the getter returns null again instead of 0.
            if (value == null) remove(KEY_BATTERY_PERCENT) else putInt(KEY_BATTERY_PERCENT, value)
        }

    /** Version du micrologiciel de l'appareil. */
    var firmwareVersion: String?
        get() = preferences.getString(KEY_FIRMWARE_VERSION, null)
        set(value) = preferences.edit { putString(KEY_FIRMWARE_VERSION, value) }

    /** État de l'alarme du boîtier. */
    var alarmState: String?
        get() = preferences.getString(KEY_ALARM_STATE, null)
        set(value) = preferences.edit { putString(KEY_ALARM_STATE, value) }

    /** État du mode silencieux du boîtier. */
    var silentState: String?
        get() = preferences.getString(KEY_SILENT_STATE, null)
        set(value) = preferences.edit { putString(KEY_SILENT_STATE, value) }

    /**
     * A stored name that is not a valid enum constant becomes null through runCatching, and the
     * state is then derived. For example, with no key stored, enabled true and address "AA", the
     * result is UNAVAILABLE.
     */
    var connectionState: SafeeCaseConnectionState
        get() = preferences.getString(KEY_CONNECTION_STATE, null)
            ?.let { value -> runCatching { SafeeCaseConnectionState.valueOf(value) }.getOrNull() }
            ?: when {
                !enabled -> SafeeCaseConnectionState.DISABLED
                deviceAddress.isNullOrBlank() -> SafeeCaseConnectionState.NOT_ASSOCIATED
                else -> SafeeCaseConnectionState.UNAVAILABLE
            }
        set(value) = preferences.edit { putString(KEY_CONNECTION_STATE, value.name) }

    var lastLongAbsenceNotifiedAt: Long
        get() = preferences.getLong(KEY_LAST_LONG_ABSENCE_NOTIFIED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_LAST_LONG_ABSENCE_NOTIFIED_AT, value) }

    fun snapshot(): SafeeCaseSnapshot {
        // The two flags override any stored state. For example, enabled false with CONNECTED
        // stored gives DISABLED, and a blank address gives NOT_ASSOCIATED.
        val state = when {
            !enabled -> SafeeCaseConnectionState.DISABLED
            deviceAddress.isNullOrBlank() -> SafeeCaseConnectionState.NOT_ASSOCIATED
            else -> connectionState
        }
        return SafeeCaseSnapshot(
            enabled = enabled,
            supervisionEnabled = supervisionEnabled,
            deviceName = deviceName,
            deviceAddress = deviceAddress,
            lastSeenAt = lastSeenAt,
            bondState = bondState,
            batteryPercent = batteryPercent,
            firmwareVersion = firmwareVersion,
            alarmState = alarmState,
            silentState = silentState,
            connectionState = state,
        )
    }

    /**
     * Records a sighting without touching enabled, so a disabled repository still reports DISABLED
     * in snapshot.
     */
    fun markDetected(result: SafeeCaseScanResult) {
        deviceName = result.deviceName
        deviceAddress = result.deviceAddress
        lastSeenAt = result.detectedAt
        bondState = result.bondState
        connectionState = SafeeCaseConnectionState.DETECTED
    }

    /**
     * Same as markDetected, but also switches the feature on.
     */
    fun associate(result: SafeeCaseScanResult) {
        enabled = true
        deviceName = result.deviceName
        deviceAddress = result.deviceAddress
        lastSeenAt = result.detectedAt
        bondState = result.bondState
        connectionState = SafeeCaseConnectionState.DETECTED
    }

    /**
     * With the feature disabled or no address stored, the stored state stays as it is.
     */
    fun markConnecting() {
        if (enabled && !deviceAddress.isNullOrBlank()) {
            connectionState = SafeeCaseConnectionState.CONNECTING
        }
    }

    fun markConnected(name: String?, address: String, bondState: Int) {
        // A null or blank name keeps the previously stored name, or uses "Safee Case" if none is
        // stored. For example, " " with no stored name gives "Safee Case".
        deviceName = name?.takeIf { value -> value.isNotBlank() } ?: deviceName ?: "Safee Case"
        deviceAddress = address
        this.bondState = bondState
        lastSeenAt = System.currentTimeMillis()
        connectionState = SafeeCaseConnectionState.CONNECTED
    }

    fun markUnavailable() {
        if (enabled && !deviceAddress.isNullOrBlank()) {
            connectionState = SafeeCaseConnectionState.UNAVAILABLE
        }
    }

    fun forget() {
        // One edit covers every removal. NOT_ASSOCIATED is written explicitly so the getter does
        // not derive a state from the flags.
        preferences.edit {
            remove(KEY_DEVICE_NAME)
            remove(KEY_DEVICE_ADDRESS)
            remove(KEY_LAST_SEEN_AT)
            remove(KEY_BOND_STATE)
            remove(KEY_BATTERY_PERCENT)
            remove(KEY_FIRMWARE_VERSION)
            remove(KEY_ALARM_STATE)
            remove(KEY_SILENT_STATE)
            remove(KEY_LAST_LONG_ABSENCE_NOTIFIED_AT)
            putString(KEY_CONNECTION_STATE, SafeeCaseConnectionState.NOT_ASSOCIATED.name)
        }
    }

    /**
     * These are key names in the preferences file, so renaming one leaves the values stored under
     * the old name unread.
     */
    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_SUPERVISION_ENABLED = "supervision_enabled"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_DEVICE_ADDRESS = "device_address"
        const val KEY_LAST_SEEN_AT = "last_seen_at"
        const val KEY_BOND_STATE = "bond_state"
        const val KEY_BATTERY_PERCENT = "battery_percent"
        const val KEY_FIRMWARE_VERSION = "firmware_version"
        const val KEY_ALARM_STATE = "alarm_state"
        const val KEY_SILENT_STATE = "silent_state"
        const val KEY_CONNECTION_STATE = "connection_state"
        const val KEY_LAST_LONG_ABSENCE_NOTIFIED_AT = "last_long_absence_notified_at"
    }
}
