/*
 * Sends a status change, with a comment and a CenterClock timestamp, for one event.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Instant

@Throws(java.io.IOException::class, org.json.JSONException::class)
internal suspend fun SosApi.sendStatusUpdate(
    status: String,
    comment: String,
    eventId: String,
    token: String?,
): JSONObject {
    val body = JSONObject()
        .put("status", status)
        .put("comment", comment)
        .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
        .toString()
        .toRequestBody(json)
    // The reply is returned unparsed, so the caller reads its fields.
    return call("/api/mobile/events/$eventId/status", body, token)
}
