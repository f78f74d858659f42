/*
 * Sends an SOS alert by building a JSON event with the fixed type SOS, the position and the device
 * state. It posts this with the token and reads the event id, dashboard URL and status from the
 * reply into a SosResult.
 */
package fr.quatania.sos.network

import java.time.Instant
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SosApi.triggerSosRequest(
    deviceId: String,
    accuracy: Float?,
    gpsReliability: String?,
    battery: Int?,
    source: String?,
    latitude: Double?,
    longitude: Double?,
    token: String,
): SosResult {
    val payload = org.json.JSONObject()
        .put("device_id", deviceId)
        .put("event_type", "SOS")
        .put("accuracy", accuracy)
        .put("gps_reliability", gpsReliability)
        .put("battery", battery)
        .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
    // A null or blank source leaves the key out entirely.
    if (!source.isNullOrBlank()) {
        payload.put("source", source)
    }
    // Unlike accuracy or battery, a missing coordinate still appears in the body as an explicit
    // JSON null.
    payload.put("latitude", latitude ?: org.json.JSONObject.NULL)
    payload.put("longitude", longitude ?: org.json.JSONObject.NULL)
    val body = payload.toString()
    val response = call("/api/mobile/sos", body.toRequestBody(json), token)
    // getString throws when any of the three keys is absent, so a partial reply fails instead of
    // giving a result.
    return SosResult(response.getString("event_id"), response.getString("dashboard_url"), response.getString("status"))
}
