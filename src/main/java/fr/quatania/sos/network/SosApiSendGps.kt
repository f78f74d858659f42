/*
 * Posts one timestamped position for an event and returns the event id and status sent back by the
 * server.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Instant

@Throws(java.io.IOException::class, org.json.JSONException::class)
internal suspend fun SosApi.sendGps(
    latitude: Double,
    longitude: Double,
    accuracy: Float?,
    speed: Float?,
    gpsReliability: String,
    battery: Int?,
    eventId: String,
    token: String?,
): GpsUpdateResult {
    // A non-finite latitude or longitude makes put throw JSONException, and a null accuracy, speed
    // or battery is left out of the body.
    val body = JSONObject()
        .put("lat", latitude)
        .put("lng", longitude)
        .put("accuracy", accuracy)
        .put("speed", speed)
        .put("gps_reliability", gpsReliability)
        .put("battery", battery)
        .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
        .toString()
        .toRequestBody(json)
    val result = call("/api/mobile/events/$eventId/gps", body, token)
    // event_id must be present in the reply, while status falls back to ok.
    return GpsUpdateResult(
        eventId = result.getString("event_id"),
        status = result.optString("status", "ok"),
    )
}
