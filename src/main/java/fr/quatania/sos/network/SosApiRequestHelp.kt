/*
 * Raises a HELP_REQUEST event with optional accuracy, battery and position plus a center-clock
 * timestamp, and returns the event id, dashboard URL and status.
 */
package fr.quatania.sos.network

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SosApi.requestHelp(
        deviceId: String,
        accuracy: Float?,
        battery: Int?,
        latitude: Double?,
        longitude: Double?,
        token: String,
    ): SosResult {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("event_type", "HELP_REQUEST")
            .put("accuracy", accuracy)
            .put("battery", battery)
            .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
            .apply {
                // Position keys, by contrast, are always present and hold JSON null when unknown.
                put("latitude", latitude ?: JSONObject.NULL)
                put("longitude", longitude ?: JSONObject.NULL)
            }
            .toString().toRequestBody(json)
        val response = call("/api/mobile/help", body, token)
        return SosResult(response.getString("event_id"), response.getString("dashboard_url"), response.getString("status"))
    }
