/*
 * Loads safe zones, optionally near a position, and parses each array entry, skipping entries that
 * are not JSON objects.
 */
package fr.quatania.sos.network

import org.json.JSONArray

internal suspend fun SosApi.fetchSafeZones(latitude: Double?, longitude: Double?, token: String): List<SafeZone> {
        // Coordinates are sent only when both are known; latitude 48.8 with a null longitude sends
        // no query at all.
        val query =
            if (latitude == null || longitude == null) ""
            else "?latitude=$latitude&longitude=$longitude"
        // A reply without a safe_zones array yields an empty list.
        val zones = get("/api/mobile/safe-zones$query", token).optJSONArray("safe_zones") ?: JSONArray()
        return buildList {
            for (index in 0 until zones.length()) {
                zones.optJSONObject(index)?.let { parseSafeZone(it) }?.let(::add)
            }
        }
    }
