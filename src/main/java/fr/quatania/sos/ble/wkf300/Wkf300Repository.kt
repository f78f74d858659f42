/*
 * Stores the WKF300 feature flags and a list of device profiles in private SharedPreferences, with
 * the profile list kept as one JSON array string. Every read parses the whole array again, and
 * every change writes the whole list back. associate creates or refreshes a profile from a parsed
 * scan. findAssociated matches later scans to enabled profiles, and markSeen records each
 * sighting. snapshot derives a connection state from the enabled flag and each profile's
 * lastSeenAt.
 */
package fr.quatania.sos.ble.wkf300

import android.content.Context

import androidx.core.content.edit

import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class Wkf300Repository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("wkf300_store", Context.MODE_PRIVATE)

    /**
     * Defaults to false when the key has never been written.
     */
    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        set(value) { preferences.edit { putBoolean(KEY_ENABLED, value) } }

    var ajaxPanicEnabled: Boolean
        get() = preferences.getBoolean(KEY_AJAX_PANIC_ENABLED, false)
        set(value) { preferences.edit { putBoolean(KEY_AJAX_PANIC_ENABLED, value) } }

    fun profiles(): List<Wkf300DeviceProfile> {
        val json = preferences.getString(KEY_PROFILES, "[]") ?: "[]"
        // An unparsable stored value gives an empty list instead of an exception. Array entries
        // that are not objects are skipped.
        val array = runCatching { JSONArray(json) }.getOrDefault(JSONArray())
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(it.toProfile()) }
            }
        }
    }

    /**
     * The state is computed again on each call. The checks run in order, so one recently seen
     * profile gives DETECTED even when the others are stale. Disabled profiles and profiles never
     * seen (lastSeenAt 0) never count, so when every profile is like that the result is
     * CRITICAL_MISSING.
     */
    fun snapshot(): Wkf300Snapshot {
        val profiles = profiles()
        // Seen within the last minute: detected; within the last 15 minutes: missing
        val state = when {
            !enabled -> Wkf300ConnectionState.DISABLED
            profiles.isEmpty() -> Wkf300ConnectionState.NOT_ASSOCIATED
            profiles.any { it.enabled && it.lastSeenAt > 0 && now() - it.lastSeenAt <= Wkf300Constants.MISSING_AFTER_MS } -> Wkf300ConnectionState.DETECTED
            profiles.any { it.enabled && it.lastSeenAt > 0 && now() - it.lastSeenAt <= Wkf300Constants.CRITICAL_MISSING_AFTER_MS } -> Wkf300ConnectionState.MISSING
            else -> Wkf300ConnectionState.CRITICAL_MISSING
        }
        return Wkf300Snapshot(enabled, ajaxPanicEnabled, profiles, state)
    }

    /**
     * Also turns the feature on. A profile counts as the same device when address, namespace and
     * instance prefix all match, ignoring case. That profile's id, customName and lastEventAt are
     * kept, and the other fields are rebuilt from the scan. A new device with 2 profiles already
     * stored is named "WKF300 3".
     */
    fun associate(scan: Wkf300ScanResult): Wkf300DeviceProfile {
        enabled = true
        val existing = profiles()
        val profile = existing.firstOrNull { profile -> sameIdentity(profile, scan) }
        val saved = Wkf300DeviceProfile(
            id = profile?.id ?: UUID.randomUUID().toString(),
            deviceAddress = scan.deviceAddress,
            deviceName = scan.deviceName.ifBlank { "WKF300" },
            namespace = scan.namespace,
            instancePrefix = scan.instancePrefix,
            lastKnownInstanceId = scan.instanceId,
            lastSeenAt = scan.timestamp,
            customName = profile?.customName ?: "WKF300 ${existing.size + 1}",
            enabled = true,
            rssi = scan.rssi,
            lastEventAt = profile?.lastEventAt ?: 0L,
        )
        // The saved profile goes first, and any older copy with the same id is dropped, so ids
        // stay unique.
        saveProfiles(listOf(saved) + existing.filterNot { it.id == saved.id })
        return saved
    }

    fun forget(profileId: String) {
        saveProfiles(profiles().filterNot { it.id == profileId })
    }

    /**
     * An unknown id leaves the list unchanged, though the list is still written back.
     */
    fun setProfileEnabled(profileId: String, enabled: Boolean) {
        updateProfile(profileId) { it.copy(enabled = enabled) }
    }

    /**
     * The first pass requires the stored address. The fallback ignores the address but requires
     * both the stored name and the scanned name to contain WKF300.
     */
    fun findAssociated(scan: Wkf300ScanResult): Wkf300DeviceProfile? {
        val profiles = profiles().filter { it.enabled }
        return profiles.firstOrNull { profile ->
            profile.deviceAddress.equals(scan.deviceAddress, ignoreCase = true) &&
                profile.namespace.equals(scan.namespace, ignoreCase = true) &&
                instanceMatches(profile, scan)
        } ?: profiles.firstOrNull { profile ->
            profile.namespace.equals(scan.namespace, ignoreCase = true) &&
                instanceMatches(profile, scan) &&
                profile.deviceName.uppercase(Locale.US).contains("WKF300") &&
                scan.deviceName.uppercase(Locale.US).contains("WKF300")
        }
    }

    /**
     * A blank scanned name keeps the stored name. Resetting missingSince to 0 ends any absence
     * period.
     */
    fun markSeen(profile: Wkf300DeviceProfile, scan: Wkf300ScanResult): Wkf300DeviceProfile {
        val updated = profile.copy(
            deviceName = scan.deviceName.ifBlank { profile.deviceName },
            lastSeenAt = scan.timestamp,
            rssi = scan.rssi,
            missingSince = 0L,
        )
        saveProfile(updated)
        return updated
    }

    /**
     * This only replaces an entry with the same id. A profile whose id is not stored is not added.
     */
    fun saveProfile(profile: Wkf300DeviceProfile) {
        saveProfiles(profiles().map { if (it.id == profile.id) profile else it })
    }

    private fun updateProfile(profileId: String, mutator: (Wkf300DeviceProfile) -> Wkf300DeviceProfile) {
        saveProfiles(profiles().map { if (it.id == profileId) mutator(it) else it })
    }

    private fun sameIdentity(profile: Wkf300DeviceProfile, scan: Wkf300ScanResult): Boolean =
        profile.deviceAddress.equals(scan.deviceAddress, ignoreCase = true) &&
            profile.namespace.equals(scan.namespace, ignoreCase = true) &&
            profile.instancePrefix.equals(scan.instancePrefix, ignoreCase = true)

    /**
     * A blank prefix matches any instance. Both sides are uppercased, so the prefix "a1b2" matches
     * the instance "A1B2C3D4E5F6".
     */
    private fun instanceMatches(profile: Wkf300DeviceProfile, scan: Wkf300ScanResult): Boolean {
        if (profile.instancePrefix.isBlank()) return true
        return scan.instanceId.uppercase(Locale.US).startsWith(profile.instancePrefix.uppercase(Locale.US))
    }

    private fun saveProfiles(profiles: List<Wkf300DeviceProfile>) {
        val array = JSONArray()
        profiles.forEach { array.put(it.toJson()) }
        preferences.edit { putString(KEY_PROFILES, array.toString()) }
    }

    /**
     * An entry stored without an id gets a new random id on every read until a write stores one.
     * rssi is null when the key is absent or holds JSON null.
     */
    private fun JSONObject.toProfile() = Wkf300DeviceProfile(
        id = optString("id").ifBlank { UUID.randomUUID().toString() },
        type = optString("type", "wkf300"),
        deviceAddress = optString("deviceAddress"),
        deviceName = optString("deviceName", "WKF300"),
        namespace = optString("namespace"),
        instancePrefix = optString("instancePrefix"),
        lastKnownInstanceId = optString("lastKnownInstanceId"),
        lastSeenAt = optLong("lastSeenAt", 0L),
        customName = optString("customName", "WKF300"),
        enabled = optBoolean("enabled", true),
        rssi = if (has("rssi") && !isNull("rssi")) optInt("rssi") else null,
        lastEventAt = optLong("lastEventAt", 0L),
        missingSince = optLong("missingSince", 0L),
        lastMissingHistoryAt = optLong("lastMissingHistoryAt", 0L),
        lastCriticalMissingHistoryAt = optLong("lastCriticalMissingHistoryAt", 0L),
    )

    /**
     * org.json drops a key whose put value is null, so a null rssi is stored as an absent key and
     * reads back as null.
     */
    private fun Wkf300DeviceProfile.toJson() = JSONObject()
        .put("id", id)
        .put("type", type)
        .put("deviceAddress", deviceAddress)
        .put("deviceName", deviceName)
        .put("namespace", namespace)
        .put("instancePrefix", instancePrefix)
        .put("lastKnownInstanceId", lastKnownInstanceId)
        .put("lastSeenAt", lastSeenAt)
        .put("customName", customName)
        .put("enabled", enabled)
        .put("rssi", rssi)
        .put("lastEventAt", lastEventAt)
        .put("missingSince", missingSince)
        .put("lastMissingHistoryAt", lastMissingHistoryAt)
        .put("lastCriticalMissingHistoryAt", lastCriticalMissingHistoryAt)

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_AJAX_PANIC_ENABLED = "ajax_panic_enabled"
        const val KEY_PROFILES = "profiles"
    }
}
