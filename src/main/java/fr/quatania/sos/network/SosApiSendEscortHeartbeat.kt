/*
 * Reports the device's state for an escort session as a heartbeat. It turns the reply's escort
 * object, event strings and status into an EscortHeartbeatResult. Timestamps come from CenterClock
 * for baseUrl and are written as ISO-8601 UTC by Instant.toString.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Locale

@Throws(java.io.IOException::class, org.json.JSONException::class)
internal suspend fun SosApi.sendEscortHeartbeat(
    accuracy: Float?,
    speed: Float?,
    gpsReliability: String,
    battery: Int?,
    networkType: String,
    localHour: Int,
    gpsValid: Boolean,
    terminal: JSONObject?,
    latitude: Double?,
    longitude: Double?,
    escortSessionId: String,
    token: String?,
    timeoutMillis: Long?,
): EscortHeartbeatResult {
    // A null accuracy, speed or battery makes org.json drop that key. network_available is false
    // only for AUCUN, NONE or OFFLINE in any letter case, so "offline" gives false and "WIFI"
    // gives true; Locale.ROOT keeps the uppercasing independent of the device locale.
    val payload = JSONObject()
        .put("accuracy", accuracy)
        .put("speed", speed)
        .put("gps_reliability", gpsReliability)
        .put("battery", battery)
        .put("network_type", networkType)
        .put("local_hour", localHour)
        .put("network_available", networkType.uppercase(Locale.ROOT) !in setOf("AUCUN", "NONE", "OFFLINE"))
        .put("gps_valid", gpsValid)
        .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
    if (terminal != null) {
        payload.put("terminal", terminal)
    }
    // Coordonnées envoyées explicitement à null lorsqu'elles sont absentes.
    payload.put("lat", latitude ?: JSONObject.NULL)
    payload.put("lng", longitude ?: JSONObject.NULL)
    val result = call(
        "/api/mobile/escort/$escortSessionId/heartbeat",
        payload.toString().toRequestBody(json),
        token,
        timeoutMillis = timeoutMillis,
    )
    // A missing escort object throws JSONException. Missing events give an empty list, and a
    // missing status defaults to ok.
    val session = result.getJSONObject("escort")
    val events = result.optJSONArray("events") ?: JSONArray()
    return session.toEscortHeartbeatResult(
        events = (0 until events.length()).map { events.getString(it) },
        status = result.optString("status", "ok"),
    )
}
