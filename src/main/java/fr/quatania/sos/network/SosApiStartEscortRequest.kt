/*
 * Builds the JSON body for starting an escort trip from the start position, destination, device
 * readings and timing values. It posts that body with the bearer token to the escort start path
 * through call, and hands the reply to parseEscort to get the EscortResult.
 */
package fr.quatania.sos.network

import java.time.Instant
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SosApi.startEscortRequest(
    deviceId: String,
    destinationType: String?,
    destinationLabel: String?,
    destinationAddress: String?,
    destinationLat: Double,
    destinationLng: Double,
    startLat: Double,
    startLng: Double,
    accuracy: Float?,
    gpsReliability: String?,
    battery: Int?,
    networkType: String?,
    localHour: Int,
    estimatedDurationMinutes: Int?,
    safetyMarginMinutes: Int,
    token: String,
): EscortResult {
    // Any nullable argument that is null is left out of the body, because org.json's put removes
    // the key when the value is null. The timestamp is the ISO-8601 UTC form of
    // CenterClock.nowMillis(baseUrl).
    val payload = org.json.JSONObject()
        .put("device_id", deviceId)
        .put("destination_type", destinationType)
        .put("destination_label", destinationLabel)
        .put("destination_address", destinationAddress)
        .put("destination_lat", destinationLat)
        .put("destination_lng", destinationLng)
        .put("start_lat", startLat)
        .put("start_lng", startLng)
        .put("accuracy", accuracy)
        .put("gps_reliability", gpsReliability)
        .put("battery", battery)
        .put("network_type", networkType)
        .put("local_hour", localHour)
        .put("estimated_duration_minutes", estimatedDurationMinutes)
        .put("safety_margin_minutes", safetyMarginMinutes)
        .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
        .toString()

    val response = call(
        path = "/api/mobile/escort/start",
        body = payload.toRequestBody(json),
        bearerToken = token,
    )
    return parseEscort(response)
}
