/*
 * Keeps the device's activation credentials, escort and help-flow state, external button settings,
 * siren and sound preferences, and mobile SIA bookkeeping in one encrypted SharedPreferences file.
 * No value is cached: every getter reads its key on each access, and every setter writes through
 * edit, which applies in the background unless commit = true is passed, as the pending
 * advertisement methods do. Nullable numbers are kept either with contains/remove, so that a
 * missing key reads as null, or as strings. Mode strings go through the companion normalizers on
 * both read and write. clearActivation and clearEscortState each reset their own group of keys.
 */
package fr.quatania.sos.storage

import android.content.Context
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.HelpFlowState
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.bluetooth.defaultBluButtonActionConfig
import fr.quatania.sos.clearActiveEscortState

/**
 * Construction builds the master key and opens the encrypted file, so each instance does that work
 * once; afterwards instances hold no state beyond the preferences handle.
 */
class SecureDeviceStore(context: Context) {
    /**
     * The master key lives in the Android Keystore and wraps the keysets that encrypt the file
     * below. Changing the key scheme would stop existing entries from being readable.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES256_SIV, so the same key name always maps
     * to the same stored entry and contains/getX lookups work. Values are encrypted with
     * AES256_GCM. Renaming the file makes the store start empty.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "sos_device_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * apiBaseUrl, deviceId and mobileToken together decide isActivated. Writing null through
     * putString removes the key, so each of them reads back as null again.
     */
    var apiBaseUrl: String?
        get() = preferences.getString(KEY_API_BASE_URL, null)
        set(value) = preferences.edit { putString(KEY_API_BASE_URL, value) }

    var deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)
        set(value) = preferences.edit { putString(KEY_DEVICE_ID, value) }

    var mobileToken: String?
        get() = preferences.getString(KEY_MOBILE_TOKEN, null)
        set(value) = preferences.edit { putString(KEY_MOBILE_TOKEN, value) }

    /**
     * Not nullable, so an unset key reads as 0, and callers can only tell "never set" by that
     * value.
     */
    var activatedAt: Long
        get() = preferences.getLong(KEY_ACTIVATED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_ACTIVATED_AT, value) }

    var activeEventId: String?
        get() = preferences.getString(KEY_ACTIVE_EVENT_ID, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_EVENT_ID, value) }

    var activeEscortId: String?
        get() = preferences.getString(KEY_ACTIVE_ESCORT_ID, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_ESCORT_ID, value) }

    var pendingSafetyConfirmationType: String?
        get() = preferences.getString(KEY_PENDING_SAFETY_CONFIRMATION_TYPE, null)
        set(value) = preferences.edit { putString(KEY_PENDING_SAFETY_CONFIRMATION_TYPE, value) }

    var escortDestinationLabel: String?
        get() = preferences.getString(KEY_ESCORT_DESTINATION_LABEL, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_DESTINATION_LABEL, value) }

    var escortDestinationType: String?
        get() = preferences.getString(KEY_ESCORT_DESTINATION_TYPE, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_DESTINATION_TYPE, value) }

    var escortDestinationAddress: String?
        get() = preferences.getString(KEY_ESCORT_DESTINATION_ADDRESS, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_DESTINATION_ADDRESS, value) }

    /**
     * SharedPreferences has no double type, so the coordinate is kept as its toString form, e.g.
     * 48.8566 becomes "48.8566". A stored string that does not parse reads as null, and writing
     * null removes the key.
     */
    var escortDestinationLat: Double?
        get() = preferences.getString(KEY_ESCORT_DESTINATION_LAT, null)?.toDoubleOrNull()
        set(value) = preferences.edit { putString(KEY_ESCORT_DESTINATION_LAT, value?.toString()) }

    /**
     * Stored and read the same way as escortDestinationLat; the two are written separately, so one
     * can be present without the other.
     */
    var escortDestinationLng: Double?
        get() = preferences.getString(KEY_ESCORT_DESTINATION_LNG, null)?.toDoubleOrNull()
        set(value) = preferences.edit { putString(KEY_ESCORT_DESTINATION_LNG, value?.toString()) }

    var escortEstimatedArrivalAt: String?
        get() = preferences.getString(KEY_ESCORT_ESTIMATED_ARRIVAL_AT, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_ESTIMATED_ARRIVAL_AT, value) }

    var escortSafetyDeadlineAt: String?
        get() = preferences.getString(KEY_ESCORT_SAFETY_DEADLINE_AT, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_SAFETY_DEADLINE_AT, value) }

    var escortTimeoutWarningSentFor: String?
        get() = preferences.getString(KEY_ESCORT_TIMEOUT_WARNING_SENT_FOR, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_TIMEOUT_WARNING_SENT_FOR, value) }

    var escortTimeoutLiveStartedFor: String?
        get() = preferences.getString(KEY_ESCORT_TIMEOUT_LIVE_STARTED_FOR, null)
        set(value) = preferences.edit { putString(KEY_ESCORT_TIMEOUT_LIVE_STARTED_FOR, value) }

    /**
     * When the pending escort check-in falls due (epoch milliseconds); null when none is pending.
     */
    var escortCheckDueAt: Long?
        get() = if (preferences.contains(KEY_ESCORT_CHECK_DUE_AT)) preferences.getLong(KEY_ESCORT_CHECK_DUE_AT, 0L) else null
        set(value) = preferences.edit {
            // Null removes the key instead of storing 0, which is what lets the getter's contains
            // check report null.
            if (value == null) remove(KEY_ESCORT_CHECK_DUE_AT) else putLong(KEY_ESCORT_CHECK_DUE_AT, value)
        }

    /**
     * Reads 0 when unset; clearEscortState writes 0 back rather than removing the key.
     */
    var escortCheckNoticeUntil: Long
        get() = preferences.getLong(KEY_ESCORT_CHECK_NOTICE_UNTIL, 0L)
        set(value) = preferences.edit { putLong(KEY_ESCORT_CHECK_NOTICE_UNTIL, value) }

    /**
     * Ends the stored escort: clearActiveEscortState, then the escort's check-in times.
     */
    fun clearEscortState() {
        // The top-level helper gets this store and runs first; the check-in times are reset only
        // after it returns.
        clearActiveEscortState(this)
        escortCheckDueAt = null
        escortCheckNoticeUntil = 0L
    }

    /**
     * Int counters below read 0 when never written, so 0 cannot be told apart from an explicit 0.
     */
    var escortDistanceMeters: Int
        get() = preferences.getInt(KEY_ESCORT_DISTANCE_METERS, 0)
        set(value) = preferences.edit { putInt(KEY_ESCORT_DISTANCE_METERS, value) }

    var escortSafetyMarginMinutes: Int
        get() = preferences.getInt(KEY_ESCORT_SAFETY_MARGIN_MINUTES, 0)
        set(value) = preferences.edit { putInt(KEY_ESCORT_SAFETY_MARGIN_MINUTES, value) }

    /**
     * Returns "AUTO_UNKNOWN" when the key is missing; the elvis covers the nullable return type of
     * getString.
     */
    var escortTransportMode: String
        get() = preferences.getString(KEY_ESCORT_TRANSPORT_MODE, "AUTO_UNKNOWN") ?: "AUTO_UNKNOWN"
        set(value) = preferences.edit { putString(KEY_ESCORT_TRANSPORT_MODE, value) }

    var escortRiskScore: Int
        get() = preferences.getInt(KEY_ESCORT_RISK_SCORE, 0)
        set(value) = preferences.edit { putInt(KEY_ESCORT_RISK_SCORE, value) }

    /**
     * Falls back to "NORMAL" in the same way as escortTransportMode.
     */
    var escortRiskLevel: String
        get() = preferences.getString(KEY_ESCORT_RISK_LEVEL, "NORMAL") ?: "NORMAL"
        set(value) = preferences.edit { putString(KEY_ESCORT_RISK_LEVEL, value) }

    var escortStartedAt: Long
        get() = preferences.getLong(KEY_ESCORT_STARTED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_ESCORT_STARTED_AT, value) }

    /**
     * An unset summary reads as the empty string, never null, so callers must treat "" as "no
     * summary".
     */
    var escortCompletionSummaryJson: String
        get() = preferences.getString(KEY_ESCORT_COMPLETION_SUMMARY, "") ?: ""
        set(value) = preferences.edit { putString(KEY_ESCORT_COMPLETION_SUMMARY, value) }

    /**
     * Defaults to "[]", so a caller parsing this as JSON gets an empty array before anything is
     * saved.
     */
    var escortFavoriteAddresses: String
        get() = preferences.getString(KEY_ESCORT_FAVORITE_ADDRESSES, "[]") ?: "[]"
        set(value) = preferences.edit { putString(KEY_ESCORT_FAVORITE_ADDRESSES, value) }

    /**
     * Address and name are separate keys, written independently of the per-press action
     * configuration below.
     */
    var bluButtonAddress: String?
        get() = preferences.getString(KEY_BLU_BUTTON_ADDRESS, null)
        set(value) = preferences.edit { putString(KEY_BLU_BUTTON_ADDRESS, value) }

    var bluButtonName: String?
        get() = preferences.getString(KEY_BLU_BUTTON_NAME, null)
        set(value) = preferences.edit { putString(KEY_BLU_BUTTON_NAME, value) }

    var bluBeaconEnabled: Boolean
        get() = preferences.getBoolean(KEY_BLU_BEACON_ENABLED, false)
        set(value) = preferences.edit { putBoolean(KEY_BLU_BEACON_ENABLED, value) }

    /**
     * Normalizing on read means a missing or unrecognized stored value reads as "shelly".
     * Normalizing on write stores, e.g., " WKF300 " as "wkf300" and "foo" as "shelly".
     */
    var externalButtonMode: String
        get() = normalizeExternalButtonMode(preferences.getString(KEY_EXTERNAL_BUTTON_MODE, EXTERNAL_BUTTON_SHELLY))
        set(value) = preferences.edit { putString(KEY_EXTERNAL_BUTTON_MODE, normalizeExternalButtonMode(value)) }

    /**
     * Takes a nullable string, which the setter cannot. Null normalizes to "shelly", and the
     * setter normalizes again without changing the result.
     */
    fun updateExternalButtonMode(value: String?) {
        externalButtonMode = normalizeExternalButtonMode(value)
    }

    /**
     * At most one of these three flags is true at a time, and all three are false when the mode is
     * "none".
     */
    val isShellyExternalButtonEnabled: Boolean get() = externalButtonMode == EXTERNAL_BUTTON_SHELLY

    val isWkf300ExternalButtonEnabled: Boolean get() = externalButtonMode == EXTERNAL_BUTTON_WKF300

    val isSafeeCaseExternalButtonEnabled: Boolean get() = externalButtonMode == EXTERNAL_BUTTON_SAFEE

    /**
     * A missing or unknown value reads as "full"; e.g. writing "Escort" stores "escort".
     */
    var mobileAppMode: String
        get() = normalizeMobileAppMode(preferences.getString(KEY_MOBILE_APP_MODE, MOBILE_APP_FULL))
        set(value) = preferences.edit { putString(KEY_MOBILE_APP_MODE, normalizeMobileAppMode(value)) }

    /**
     * Nullable counterpart of the setter; null ends up stored as "full".
     */
    fun updateMobileAppMode(value: String?) {
        mobileAppMode = normalizeMobileAppMode(value)
    }

    /**
     * This single shared favorite is also read as the double-press fallback in
     * getBluButtonActionConfig and written by setBluButtonActionConfig for DOUBLE_PRESS.
     */
    var bluButtonFavoriteId: String?
        get() = preferences.getString(KEY_BLU_BUTTON_FAVORITE_ID, null)
        set(value) = preferences.edit { putString(KEY_BLU_BUTTON_FAVORITE_ID, value) }

    /**
     * Starts from defaultBluButtonActionConfig and overrides only action and favoriteId. A stored
     * action name that matches no BluButtonAction constant makes valueOf throw; runCatching turns
     * that into null, so the default action is used. For example, a stale "OLD_NAME" reads as
     * defaults.action.
     */
    fun getBluButtonActionConfig(press: ShellyButtonPress): BluButtonActionConfig {
        val defaults = defaultBluButtonActionConfig(press)
        val action = preferences.getString(bluButtonActionKey(press), null)
            ?.let { value -> runCatching { BluButtonAction.valueOf(value) }.getOrNull() }
            ?: defaults.action
        // Double press falls back to the favorite stored under the single shared key.
        val legacyDoubleFavorite = if (press == ShellyButtonPress.DOUBLE_PRESS) bluButtonFavoriteId else null
        // The per-press key wins when present. If it is missing, double press falls back to the
        // shared key. Other presses get null.
        val favoriteId = preferences.getString(bluButtonFavoriteKey(press), null) ?: legacyDoubleFavorite
        return defaults.copy(action = action, favoriteId = favoriteId)
    }

    /**
     * Persists only action and favoriteId; every other field of config comes from the defaults
     * again on the next read. The per-press write and the shared double-press write are two
     * separate edits.
     */
    fun setBluButtonActionConfig(press: ShellyButtonPress, config: BluButtonActionConfig) {
        preferences.edit {
            putString(bluButtonActionKey(press), config.action.name)
            if (config.favoriteId == null) {
                remove(bluButtonFavoriteKey(press))
            } else {
                putString(bluButtonFavoriteKey(press), config.favoriteId)
            }
        }
        // Mirroring into the shared key is needed: if only the per-press key were removed, the
        // fallback in getBluButtonActionConfig would bring the old double-press favorite back.
        if (press == ShellyButtonPress.DOUBLE_PRESS) {
            bluButtonFavoriteId = config.favoriteId
        }

    }

    /**
     * Checks every ShellyButtonPress using the effective config, including the double-press
     * fallback, so a favorite held only in the shared key is cleared too. Each matching press
     * rewrites its action unchanged and removes its favorite.
     */
    fun clearBluButtonFavorite(favoriteId: String) {
        ShellyButtonPress.entries.forEach { press ->
            val config: BluButtonActionConfig = getBluButtonActionConfig(press)
            if (config.favoriteId == favoriteId) {
                setBluButtonActionConfig(press, config.copy(favoriteId = null))
            }
        }
    }

    var bluButtonLastDetectedAt: Long
        get() = preferences.getLong(KEY_BLU_BUTTON_LAST_DETECTED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_BLU_BUTTON_LAST_DETECTED_AT, value) }

    /**
     * Nullable through contains/remove: the getInt default of 0 is never returned while the key
     * exists, and null removes the key. The same pattern applies to the RSSI and packet-id
     * properties below.
     */
    var bluButtonBattery: Int?
        get() = if (preferences.contains(KEY_BLU_BUTTON_BATTERY)) preferences.getInt(KEY_BLU_BUTTON_BATTERY, 0) else null
        set(value) {
            preferences.edit {
                if (value == null) {
                    remove(KEY_BLU_BUTTON_BATTERY)
                } else {
                    putInt(KEY_BLU_BUTTON_BATTERY, value)
                }
            }
        }

    /**
     * Signal strength; null means not recorded, as with bluButtonBattery.
     */
    var bluButtonRssi: Int?
        get() = if (preferences.contains(KEY_BLU_BUTTON_RSSI)) preferences.getInt(KEY_BLU_BUTTON_RSSI, 0) else null
        set(value) {
            preferences.edit {
                if (value == null) {
                    remove(KEY_BLU_BUTTON_RSSI)
                } else {
                    putInt(KEY_BLU_BUTTON_RSSI, value)
                }
            }
        }

    /**
     * Last beacon packet id; absence reads as null rather than 0, so a real id of 0 stays
     * distinguishable.
     */
    var bluButtonLastBeaconPacketId: Int?
        get() = if (preferences.contains(KEY_BLU_BUTTON_LAST_BEACON_PACKET_ID)) {
            preferences.getInt(KEY_BLU_BUTTON_LAST_BEACON_PACKET_ID, 0)
        } else {
            null
        }
        set(value) {
            preferences.edit {
                if (value == null) {
                    remove(KEY_BLU_BUTTON_LAST_BEACON_PACKET_ID)
                } else {
                    putInt(KEY_BLU_BUTTON_LAST_BEACON_PACKET_ID, value)
                }
            }
        }

    /**
     * Reads 0 when no beacon packet time has been recorded.
     */
    var bluButtonLastBeaconPacketAt: Long
        get() = preferences.getLong(KEY_BLU_BUTTON_LAST_BEACON_PACKET_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_BLU_BUTTON_LAST_BEACON_PACKET_AT, value) }

    /**
     * Besides a missing key, a stored value of 0 or less also reads as null. For example, stored 0
     * gives null and stored 1500 gives 1500. The setter accepts any value.
     */
    var bluButtonBeaconIntervalMs: Long?
        get() = if (preferences.contains(KEY_BLU_BUTTON_BEACON_INTERVAL_MS)) {
            preferences.getLong(KEY_BLU_BUTTON_BEACON_INTERVAL_MS, 0L).takeIf { it > 0L }
        } else {
            null
        }
        set(value) {
            preferences.edit {
                if (value == null) {
                    remove(KEY_BLU_BUTTON_BEACON_INTERVAL_MS)
                } else {
                    putLong(KEY_BLU_BUTTON_BEACON_INTERVAL_MS, value)
                }
            }
        }

    /**
     * Last packet id of any kind, kept apart from the beacon and alert packet ids so each can be
     * compared on its own.
     */
    var bluButtonLastPacketId: Int?
        get() = if (preferences.contains(KEY_BLU_BUTTON_LAST_PACKET_ID)) preferences.getInt(KEY_BLU_BUTTON_LAST_PACKET_ID, 0) else null
        set(value) {
            preferences.edit {
                if (value == null) {
                    remove(KEY_BLU_BUTTON_LAST_PACKET_ID)
                } else {
                    putInt(KEY_BLU_BUTTON_LAST_PACKET_ID, value)
                }
            }
        }

    /**
     * Reads 0 until an action time is written.
     */
    var bluButtonLastActionAt: Long
        get() = preferences.getLong(KEY_BLU_BUTTON_LAST_ACTION_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_BLU_BUTTON_LAST_ACTION_AT, value) }

    /**
     * Last alert packet id; nullable with the same contains/remove rule as bluButtonBattery.
     */
    var bluButtonLastAlertPacketId: Int?
        get() = if (preferences.contains(KEY_BLU_BUTTON_LAST_ALERT_PACKET_ID)) preferences.getInt(KEY_BLU_BUTTON_LAST_ALERT_PACKET_ID, 0) else null
        set(value) {
            preferences.edit {
                if (value == null) {
                    remove(KEY_BLU_BUTTON_LAST_ALERT_PACKET_ID)
                } else {
                    putInt(KEY_BLU_BUTTON_LAST_ALERT_PACKET_ID, value)
                }
            }
        }

    /**
     * Reads 0 until an alert time is written.
     */
    var bluButtonLastAlertAt: Long
        get() = preferences.getLong(KEY_BLU_BUTTON_LAST_ALERT_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_BLU_BUTTON_LAST_ALERT_AT, value) }

    /**
     * commit = true writes synchronously, so the values are on disk before the method returns.
     * Service data is hex encoded because SharedPreferences has no byte-array type; e.g. bytes
     * 0x01, 0xFF are stored as "01ff". A null name removes the name key.
     */
    fun savePendingBluAdvertisement(
        address: String,
        name: String?,
        rssi: Int,
        serviceData: ByteArray,
        detectedAt: Long,
    ) {
        preferences.edit(commit = true) {
            putString(KEY_PENDING_BLU_ADDRESS, address)
            putString(KEY_PENDING_BLU_NAME, name)
            putInt(KEY_PENDING_BLU_RSSI, rssi)
            putString(KEY_PENDING_BLU_SERVICE_DATA, serviceData.toHex())
            putLong(KEY_PENDING_BLU_DETECTED_AT, detectedAt)
        }
    }

    /**
     * Returns null when the address is missing or the service data is missing or not valid hex. A
     * missing RSSI reads as Int.MIN_VALUE and a missing detection time as 0.
     */
    fun pendingBluAdvertisement(): PendingBluAdvertisement? {
        val address = preferences.getString(KEY_PENDING_BLU_ADDRESS, null) ?: return null
        val serviceData = preferences.getString(KEY_PENDING_BLU_SERVICE_DATA, null)
            ?.hexToByteArrayOrNull()
            ?: return null
        return PendingBluAdvertisement(
            address = address,
            name = preferences.getString(KEY_PENDING_BLU_NAME, null),
            rssi = preferences.getInt(KEY_PENDING_BLU_RSSI, Int.MIN_VALUE),
            serviceData = serviceData,
            detectedAt = preferences.getLong(KEY_PENDING_BLU_DETECTED_AT, 0L),
        )
    }

    /**
     * Removes all five pending keys in one synchronous commit, so the address and service data,
     * which pendingBluAdvertisement needs, disappear together.
     */
    fun clearPendingBluAdvertisement() {
        preferences.edit(commit = true) {
            remove(KEY_PENDING_BLU_ADDRESS)
            remove(KEY_PENDING_BLU_NAME)
            remove(KEY_PENDING_BLU_RSSI)
            remove(KEY_PENDING_BLU_SERVICE_DATA)
            remove(KEY_PENDING_BLU_DETECTED_AT)
        }
    }

    /**
     * V2 and V3 are independent keys; setting one does not mark the other as prompted.
     */
    var bluBatteryOptimizationPromptedV2: Boolean
        get() = preferences.getBoolean(KEY_BLU_BATTERY_OPTIMIZATION_PROMPTED_V2, false)
        set(value) = preferences.edit { putBoolean(KEY_BLU_BATTERY_OPTIMIZATION_PROMPTED_V2, value) }

    var bluBatteryOptimizationPromptedV3: Boolean
        get() = preferences.getBoolean(KEY_BLU_BATTERY_OPTIMIZATION_PROMPTED_V3, false)
        set(value) = preferences.edit { putBoolean(KEY_BLU_BATTERY_OPTIMIZATION_PROMPTED_V3, value) }

    /**
     * Prompt flags read false until written true.
     */
    var bluFullScreenIntentPrompted: Boolean
        get() = preferences.getBoolean(KEY_BLU_FULL_SCREEN_INTENT_PROMPTED, false)
        set(value) = preferences.edit { putBoolean(KEY_BLU_FULL_SCREEN_INTENT_PROMPTED, value) }

    var bluAutoStartPrompted: Boolean
        get() = preferences.getBoolean(KEY_BLU_AUTO_START_PROMPTED, false)
        set(value) = preferences.edit { putBoolean(KEY_BLU_AUTO_START_PROMPTED, value) }

    var escortSecurityCode: String
        get() = preferences.getString(KEY_ESCORT_SECURITY_CODE, "2580")
            ?: "2580"
        set(value) = preferences.edit { putString(KEY_ESCORT_SECURITY_CODE, value) }

    var escortDuressCode: String
        get() = preferences.getString(KEY_ESCORT_DURESS_CODE, "9870")
            ?: "9870"
        set(value) = preferences.edit { putString(KEY_ESCORT_DURESS_CODE, value) }

    /**
     * Free-form string; writing null removes the key.
     */
    var emergencyContacts: String?
        get() = preferences.getString(KEY_EMERGENCY_CONTACTS, null)
        set(value) = preferences.edit { putString(KEY_EMERGENCY_CONTACTS, value) }

    /**
     * Defaults to "[]" like escortFavoriteAddresses, so an unset history parses as an empty list.
     */
    var appHistoryJson: String
        get() = preferences.getString(KEY_APP_HISTORY_JSON, "[]") ?: "[]"
        set(value) = preferences.edit { putString(KEY_APP_HISTORY_JSON, value) }

    /**
     * Written null, the key is removed and the getter returns null.
     */
    var helpRequestEventId: String?
        get() = preferences.getString(KEY_HELP_REQUEST_EVENT_ID, null)
        set(value) = preferences.edit { putString(KEY_HELP_REQUEST_EVENT_ID, value) }

    /**
     * Stored by enum name. A missing key or a name that no longer matches a HelpFlowState constant
     * reads as NORMAL, so renaming a constant silently resets stored flows.
     */
    var helpFlowState: HelpFlowState
        get() = preferences.getString(KEY_HELP_FLOW_STATE, null)
            ?.let { raw -> runCatching { HelpFlowState.valueOf(raw) }.getOrNull() }
            ?: HelpFlowState.NORMAL
        set(value) = preferences.edit { putString(KEY_HELP_FLOW_STATE, value.name) }

    /**
     * Plain nullable string; null removes the key.
     */
    var helpHistorySessionId: String?
        get() = preferences.getString(KEY_HELP_HISTORY_SESSION_ID, null)
        set(value) = preferences.edit { putString(KEY_HELP_HISTORY_SESSION_ID, value) }

    /**
     * Reads 0 when no help flow start has been recorded.
     */
    var helpFlowStartedAt: Long
        get() = preferences.getLong(KEY_HELP_FLOW_STARTED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_HELP_FLOW_STARTED_AT, value) }

    /**
     * Unlike most flags here, this one defaults to true when unset.
     */
    var speakerphoneEnabled: Boolean
        get() = preferences.getBoolean(KEY_SPEAKERPHONE_ENABLED, true)
        set(value) = preferences.edit { putBoolean(KEY_SPEAKERPHONE_ENABLED, value) }

    /**
     * Each source has its own key, e.g. "siren_SCREEN". Until that key is written, SCREEN and
     * BLUETOOTH inherit the manual deterrence flag, which itself defaults to true, while
     * SAFE_CHECK and ESCORT_TIMEOUT default to true.
     */
    fun sirenEnabled(source: SosSirenSource): Boolean {
        val defaultValue = when (source) {
            SosSirenSource.SCREEN,
            SosSirenSource.BLUETOOTH,
            -> preferences.getBoolean(KEY_MANUAL_SOS_DETERRENCE_AUDIO_ENABLED, true)
            SosSirenSource.SAFE_CHECK,
            SosSirenSource.ESCORT_TIMEOUT,
            -> true
        }
        return preferences.getBoolean("${KEY_SIREN_PREFIX}${source.name}", defaultValue)
    }

    /**
     * Once written, the per-source key overrides the inherited default in sirenEnabled for good.
     */
    fun setSirenEnabled(source: SosSirenSource, enabled: Boolean) {
        preferences.edit {
            putBoolean("$KEY_SIREN_PREFIX${source.name}", enabled)
        }
    }

    /**
     * Silent mode takes precedence: with appSilentModeEnabled true the result is false whatever
     * the per-source setting.
     */
    fun canPlaySiren(source: SosSirenSource): Boolean {
        return !appSilentModeEnabled && sirenEnabled(source)
    }

    /**
     * Plain nullable string; null removes the key.
     */
    var activeSirenKey: String?
        get() = preferences.getString(KEY_ACTIVE_SIREN_KEY, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SIREN_KEY, value) }

    /**
     * Keyed by "notification_sound_" plus the enum name; every sound is enabled until explicitly
     * turned off.
     */
    fun notificationSoundEnabled(sound: AppNotificationSound): Boolean {
        return preferences.getBoolean("$KEY_NOTIFICATION_SOUND_PREFIX${sound.name}", true)
    }

    fun setNotificationSoundEnabled(sound: AppNotificationSound, enabled: Boolean) {
        preferences.edit {
            putBoolean("$KEY_NOTIFICATION_SOUND_PREFIX${sound.name}", enabled)
        }
    }

    /**
     * Clamped on both read and write: writing 150 stores 100, writing -5 stores 0, and an unset
     * key reads as 100.
     */
    var operatorVolumePercent: Int
        get() = preferences.getInt(KEY_OPERATOR_VOLUME_PERCENT, 100).coerceIn(0, 100)
        set(value) = preferences.edit { putInt(KEY_OPERATOR_VOLUME_PERCENT, value.coerceIn(0, 100)) }

    var appSilentModeEnabled: Boolean
        get() = preferences.getBoolean(KEY_APP_SILENT_MODE_ENABLED, false)
        set(value) = preferences.edit { putBoolean(KEY_APP_SILENT_MODE_ENABLED, value) }

    /**
     * Null or blank input removes the key, so this setter never stores "" or whitespace and such
     * input reads back as null.
     */
    var mobileSiaConfigJson: String?
        get() = preferences.getString(KEY_MOBILE_SIA_CONFIG_JSON, null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) {
                remove(KEY_MOBILE_SIA_CONFIG_JSON)
            } else {
                putString(KEY_MOBILE_SIA_CONFIG_JSON, value)
            }
        }

    /**
     * Reads 0 until a sync time is written.
     */
    var mobileSiaSyncedAt: Long
        get() = preferences.getLong(KEY_MOBILE_SIA_SYNCED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_MOBILE_SIA_SYNCED_AT, value) }

    /**
     * Same blank-removes rule as mobileSiaConfigJson.
     */
    var mobileSiaLastResultJson: String?
        get() = preferences.getString(KEY_MOBILE_SIA_LAST_RESULT_JSON, null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) {
                remove(KEY_MOBILE_SIA_LAST_RESULT_JSON)
            } else {
                putString(KEY_MOBILE_SIA_LAST_RESULT_JSON, value)
            }
        }

    /**
     * Null or blank removes the key; clearActivation also removes it.
     */
    var mobileSiaFallbackSentForEventId: String?
        get() = preferences.getString(KEY_MOBILE_SIA_FALLBACK_SENT_FOR_EVENT_ID, null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) {
                remove(KEY_MOBILE_SIA_FALLBACK_SENT_FOR_EVENT_ID)
            } else {
                putString(KEY_MOBILE_SIA_FALLBACK_SENT_FOR_EVENT_ID, value)
            }
        }

    /**
     * Null or blank removes the key, like the other SIA id markers.
     */
    var mobileSiaEscortFallbackActiveFor: String?
        get() = preferences.getString(KEY_MOBILE_SIA_ESCORT_FALLBACK_ACTIVE_FOR, null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) {
                remove(KEY_MOBILE_SIA_ESCORT_FALLBACK_ACTIVE_FOR)
            } else {
                putString(KEY_MOBILE_SIA_ESCORT_FALLBACK_ACTIVE_FOR, value)
            }
        }

    /**
     * Reads 0 when no heartbeat time has been recorded.
     */
    var mobileSiaEscortLastHeartbeatAt: Long
        get() = preferences.getLong(KEY_MOBILE_SIA_ESCORT_LAST_HEARTBEAT_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_MOBILE_SIA_ESCORT_LAST_HEARTBEAT_AT, value) }

    /**
     * Null or blank removes the key.
     */
    var mobileSiaEscortTimeoutSentFor: String?
        get() = preferences.getString(KEY_MOBILE_SIA_ESCORT_TIMEOUT_SENT_FOR, null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) {
                remove(KEY_MOBILE_SIA_ESCORT_TIMEOUT_SENT_FOR)
            } else {
                putString(KEY_MOBILE_SIA_ESCORT_TIMEOUT_SENT_FOR, value)
            }
        }

    /**
     * Reads 0 until a candidate time is recorded.
     */
    var mobileSiaEscortArrivalCandidateAt: Long
        get() = preferences.getLong(KEY_MOBILE_SIA_ESCORT_ARRIVAL_CANDIDATE_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_MOBILE_SIA_ESCORT_ARRIVAL_CANDIDATE_AT, value) }

    /**
     * Null or blank removes the key.
     */
    var mobileSiaEscortArrivedLocallyFor: String?
        get() = preferences.getString(KEY_MOBILE_SIA_ESCORT_ARRIVED_LOCALLY_FOR, null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) {
                remove(KEY_MOBILE_SIA_ESCORT_ARRIVED_LOCALLY_FOR)
            } else {
                putString(KEY_MOBILE_SIA_ESCORT_ARRIVED_LOCALLY_FOR, value)
            }
        }

    // Returns the current sequence number and stores the next one, wrapping after 9999.
    fun nextMobileSiaSequence(): Int {
        // An unset key starts at 1, and a stored value outside 1..9999 is clamped, so stored 0
        // returns 1. Tracing the wrap: stored 9999 returns 9999 and stores 1.
        val current = preferences.getInt(KEY_MOBILE_SIA_SEQUENCE, 1).coerceIn(1, 9999)
        val next = if (current >= 9999) 1 else current + 1
        preferences.edit { putInt(KEY_MOBILE_SIA_SEQUENCE, next) }
        return current
    }

    /**
     * All three must be non-blank; a whitespace-only value counts as missing.
     */
    val isActivated: Boolean
        get() = !deviceId.isNullOrBlank() && !mobileToken.isNullOrBlank() && !apiBaseUrl.isNullOrBlank()

    /**
     * Removes the keys in one edit. Escort details, Blu button settings, siren and sound
     * preferences, contacts and history stay in place. The two mode keys removed at the end read
     * back as "shelly" and "full".
     */
    fun clearActivation() {
        preferences.edit {
            remove(KEY_API_BASE_URL)
            remove(KEY_DEVICE_ID)
            remove(KEY_MOBILE_TOKEN)
            remove(KEY_ACTIVATED_AT)
            remove(KEY_ACTIVE_EVENT_ID)
            remove(KEY_ACTIVE_ESCORT_ID)
            remove(KEY_HELP_REQUEST_EVENT_ID)
            remove(KEY_HELP_FLOW_STATE)
            remove(KEY_HELP_FLOW_STARTED_AT)
            remove(KEY_HELP_HISTORY_SESSION_ID)
            remove(KEY_MOBILE_SIA_CONFIG_JSON)
            remove(KEY_MOBILE_SIA_SYNCED_AT)
            remove(KEY_MOBILE_SIA_LAST_RESULT_JSON)
            remove(KEY_MOBILE_SIA_FALLBACK_SENT_FOR_EVENT_ID)
            remove(KEY_MOBILE_SIA_ESCORT_FALLBACK_ACTIVE_FOR)
            remove(KEY_MOBILE_SIA_ESCORT_LAST_HEARTBEAT_AT)
            remove(KEY_MOBILE_SIA_ESCORT_TIMEOUT_SENT_FOR)
            remove(KEY_MOBILE_SIA_ESCORT_ARRIVAL_CANDIDATE_AT)
            remove(KEY_MOBILE_SIA_ESCORT_ARRIVED_LOCALLY_FOR)
            remove(KEY_MOBILE_SIA_SEQUENCE)
            remove(KEY_EXTERNAL_BUTTON_MODE)
            remove(KEY_MOBILE_APP_MODE)
        }
    }

    /**
     * Lowercases the enum name, e.g. DOUBLE_PRESS becomes "blu_button_action_double_press";
     * renaming a constant leaves its old key unread.
     */
    private fun bluButtonActionKey(press: ShellyButtonPress): String {
        return "${KEY_BLU_BUTTON_ACTION_PREFIX}${press.name.lowercase()}"
    }

    /**
     * Built the same way as bluButtonActionKey, with the favorite prefix.
     */
    private fun bluButtonFavoriteKey(press: ShellyButtonPress): String {
        return "${KEY_BLU_BUTTON_FAVORITE_PREFIX}${press.name.lowercase()}"
    }

    /**
     * and(0xff) turns a signed byte such as -1 into 255, giving "ff". padStart makes 10 into "0a",
     * so every byte is exactly two characters.
     */
    private fun ByteArray.toHex(): String {
        return joinToString(separator = "") { byte -> byte.toInt().and(0xff).toString(16).padStart(2, '0') }
    }

    /**
     * An odd length returns null at once. A pair that is not hex makes toInt throw, and
     * runCatching turns that into null, e.g. "0g". An empty string yields an empty array, not
     * null.
     */
    private fun String.hexToByteArrayOrNull(): ByteArray? {
        if (length % 2 != 0) return null
        return runCatching {
            ByteArray(length / 2) { index ->
                substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }

    /**
     * The key strings are the names stored on disk; changing one leaves existing data under the
     * old name unread. The mode constants are public for callers and the normalizers.
     */
    companion object {
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_MOBILE_TOKEN = "mobile_token"
        private const val KEY_ACTIVATED_AT = "activated_at"
        private const val KEY_ACTIVE_EVENT_ID = "active_event_id"
        private const val KEY_ACTIVE_ESCORT_ID = "active_escort_id"
        private const val KEY_PENDING_SAFETY_CONFIRMATION_TYPE = "pending_safety_confirmation_type"
        private const val KEY_ESCORT_DESTINATION_LABEL = "escort_destination_label"
        private const val KEY_ESCORT_DESTINATION_TYPE = "escort_destination_type"
        private const val KEY_ESCORT_DESTINATION_ADDRESS = "escort_destination_address"
        private const val KEY_ESCORT_DESTINATION_LAT = "escort_destination_lat"
        private const val KEY_ESCORT_DESTINATION_LNG = "escort_destination_lng"
        private const val KEY_ESCORT_ESTIMATED_ARRIVAL_AT = "escort_estimated_arrival_at"
        private const val KEY_ESCORT_SAFETY_DEADLINE_AT = "escort_safety_deadline_at"
        private const val KEY_ESCORT_TIMEOUT_WARNING_SENT_FOR = "escort_timeout_warning_sent_for"
        private const val KEY_ESCORT_TIMEOUT_LIVE_STARTED_FOR = "escort_timeout_live_started_for"
        private const val KEY_ESCORT_CHECK_DUE_AT = "escort_check_due_at"
        private const val KEY_ESCORT_CHECK_NOTICE_UNTIL = "escort_check_notice_until"
        private const val KEY_ESCORT_DISTANCE_METERS = "escort_distance_meters"
        private const val KEY_ESCORT_SAFETY_MARGIN_MINUTES = "escort_safety_margin_minutes"
        private const val KEY_ESCORT_TRANSPORT_MODE = "escort_transport_mode"
        private const val KEY_ESCORT_RISK_SCORE = "escort_risk_score"
        private const val KEY_ESCORT_RISK_LEVEL = "escort_risk_level"
        private const val KEY_ESCORT_STARTED_AT = "escort_started_at"
        private const val KEY_ESCORT_COMPLETION_SUMMARY = "escort_completion_summary"
        private const val KEY_ESCORT_FAVORITE_ADDRESSES = "escort_favorite_addresses"
        private const val KEY_HELP_REQUEST_EVENT_ID = "help_request_event_id"
        private const val KEY_HELP_FLOW_STATE = "help_flow_state"
        private const val KEY_HELP_FLOW_STARTED_AT = "help_flow_started_at"
        private const val KEY_HELP_HISTORY_SESSION_ID = "help_history_session_id"
        private const val KEY_MOBILE_SIA_CONFIG_JSON = "mobile_sia_config"
        private const val KEY_MOBILE_SIA_SYNCED_AT = "mobile_sia_synced_at"
        private const val KEY_MOBILE_SIA_LAST_RESULT_JSON = "mobile_sia_last_result"
        private const val KEY_MOBILE_SIA_FALLBACK_SENT_FOR_EVENT_ID = "mobile_sia_fallback_sent_for_event_id"
        private const val KEY_MOBILE_SIA_ESCORT_FALLBACK_ACTIVE_FOR = "mobile_sia_escort_fallback_active_for"
        private const val KEY_MOBILE_SIA_ESCORT_LAST_HEARTBEAT_AT = "mobile_sia_escort_last_heartbeat_at"
        private const val KEY_MOBILE_SIA_ESCORT_TIMEOUT_SENT_FOR = "mobile_sia_escort_timeout_sent_for"
        private const val KEY_MOBILE_SIA_ESCORT_ARRIVAL_CANDIDATE_AT = "mobile_sia_escort_arrival_candidate_at"
        private const val KEY_MOBILE_SIA_ESCORT_ARRIVED_LOCALLY_FOR = "mobile_sia_escort_arrived_locally_for"
        private const val KEY_MOBILE_SIA_SEQUENCE = "mobile_sia_sequence"
        private const val KEY_ESCORT_SECURITY_CODE = "escort_security_code"
        private const val KEY_ESCORT_DURESS_CODE = "escort_duress_code"
        private const val KEY_EMERGENCY_CONTACTS = "emergency_contacts"
        private const val KEY_APP_HISTORY_JSON = "app_history"
        private const val KEY_BLU_BUTTON_ADDRESS = "blu_button_address"
        private const val KEY_BLU_BUTTON_NAME = "blu_button_name"
        private const val KEY_BLU_BEACON_ENABLED = "blu_beacon_enabled"
        private const val KEY_BLU_BUTTON_FAVORITE_ID = "blu_button_favorite_id"
        private const val KEY_BLU_BUTTON_ACTION_PREFIX = "blu_button_action_"
        private const val KEY_BLU_BUTTON_FAVORITE_PREFIX = "blu_button_favorite_"
        private const val KEY_BLU_BUTTON_LAST_DETECTED_AT = "blu_button_last_detected_at"
        private const val KEY_BLU_BUTTON_BATTERY = "blu_button_battery"
        private const val KEY_BLU_BUTTON_RSSI = "blu_button_rssi"
        private const val KEY_BLU_BUTTON_LAST_BEACON_PACKET_ID = "blu_button_last_beacon_packet_id"
        private const val KEY_BLU_BUTTON_LAST_BEACON_PACKET_AT = "blu_button_last_beacon_packet_at"
        private const val KEY_BLU_BUTTON_BEACON_INTERVAL_MS = "blu_button_beacon_interval_ms"
        private const val KEY_BLU_BUTTON_LAST_PACKET_ID = "blu_button_last_packet_id"
        private const val KEY_BLU_BUTTON_LAST_ACTION_AT = "blu_button_last_action_at"
        private const val KEY_BLU_BUTTON_LAST_ALERT_PACKET_ID = "blu_button_last_alert_packet_id"
        private const val KEY_BLU_BUTTON_LAST_ALERT_AT = "blu_button_last_alert_at"
        private const val KEY_BLU_BATTERY_OPTIMIZATION_PROMPTED_V2 = "blu_battery_optimization_prompted_v2"
        private const val KEY_BLU_BATTERY_OPTIMIZATION_PROMPTED_V3 = "blu_battery_optimization_prompted_v3"
        private const val KEY_BLU_FULL_SCREEN_INTENT_PROMPTED = "blu_full_screen_intent_prompted"
        private const val KEY_BLU_AUTO_START_PROMPTED = "blu_auto_start_prompted"
        private const val KEY_PENDING_BLU_ADDRESS = "pending_blu_address"
        private const val KEY_PENDING_BLU_NAME = "pending_blu_name"
        private const val KEY_PENDING_BLU_RSSI = "pending_blu_rssi"
        private const val KEY_PENDING_BLU_SERVICE_DATA = "pending_blu_service_data"
        private const val KEY_PENDING_BLU_DETECTED_AT = "pending_blu_detected_at"
        private const val KEY_EXTERNAL_BUTTON_MODE = "external_button_mode"
        const val EXTERNAL_BUTTON_NONE = "none"
        const val EXTERNAL_BUTTON_SHELLY = "shelly"
        const val EXTERNAL_BUTTON_SAFEE = "safee"
        const val EXTERNAL_BUTTON_WKF300 = "wkf300"
        private const val KEY_MOBILE_APP_MODE = "mobile_app_mode"
        const val MOBILE_APP_FULL = "full"
        const val MOBILE_APP_SOS = "sos"
        const val MOBILE_APP_ESCORT = "escort"
        private const val KEY_SPEAKERPHONE_ENABLED = "speakerphone_enabled"
        private const val KEY_MANUAL_SOS_DETERRENCE_AUDIO_ENABLED = "manual_sos_deterrence_audio_enabled"
        private const val KEY_SIREN_PREFIX = "siren_"
        private const val KEY_ACTIVE_SIREN_KEY = "active_siren_key"
        private const val KEY_NOTIFICATION_SOUND_PREFIX = "notification_sound_"
        private const val KEY_OPERATOR_VOLUME_PERCENT = "operator_volume_percent"
        private const val KEY_APP_SILENT_MODE_ENABLED = "app_silent_mode_enabled"

        /**
         * Trims and lowercases before matching, so " Safee " becomes "safee". Null or any unknown
         * value becomes "shelly", which makes "none" the only way to turn the external button off.
         */
        fun normalizeExternalButtonMode(value: String?): String {
            return when (value?.trim()?.lowercase()) {
                EXTERNAL_BUTTON_SHELLY -> EXTERNAL_BUTTON_SHELLY
                EXTERNAL_BUTTON_SAFEE -> EXTERNAL_BUTTON_SAFEE
                EXTERNAL_BUTTON_WKF300 -> EXTERNAL_BUTTON_WKF300
                EXTERNAL_BUTTON_NONE -> EXTERNAL_BUTTON_NONE
                else -> EXTERNAL_BUTTON_SHELLY
            }
        }

        /**
         * Trims and lowercases; null or anything other than "sos" or "escort" becomes "full".
         */
        fun normalizeMobileAppMode(value: String?): String {
            return when (value?.trim()?.lowercase()) {
                MOBILE_APP_SOS -> MOBILE_APP_SOS
                MOBILE_APP_ESCORT -> MOBILE_APP_ESCORT
                else -> MOBILE_APP_FULL
            }
        }
    }
}
