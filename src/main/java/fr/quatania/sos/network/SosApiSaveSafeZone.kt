/*
 * Creates or updates one safe zone on the server and returns the stored zone, parsed from the
 * reply's safe_zone object.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Throws(java.io.IOException::class, org.json.JSONException::class)
internal suspend fun SosApi.saveSafeZone(
    zoneType: String,
    label: String,
    address: String,
    latitude: Double,
    longitude: Double,
    radiusMeters: Int,
    safeZoneId: String?,
    token: String?,
): SafeZone {
    val body = JSONObject()
        .put("zone_type", zoneType)
        .put("label", label)
        .put("address", address)
        .put("lat", latitude)
        .put("lng", longitude)
        .put("radius_meters", radiusMeters)
        .toString()
        .toRequestBody(json)
    // A null safeZoneId creates a zone using call's default method, while an id targets that
    // zone's own path with PUT.
    val result = if (safeZoneId == null) {
        call("/api/mobile/safe-zones", body, token)
    } else {
        call("/api/mobile/safe-zones/$safeZoneId", body, token, method = "PUT")
    }
    // A reply lacking safe_zone throws JSONException.
    return result.getJSONObject("safe_zone").let(::parseSafeZone)
}
