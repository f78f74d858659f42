/*
 * Closes an escort session by posting the duress flag, comment and a center-clock timestamp, then
 * maps the reply into an EscortHeartbeatResult.
 */
package fr.quatania.sos.network

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SosApi.completeEscort(
        duress: Boolean,
        comment: String,
        escortSessionId: String,
        token: String,
    ): EscortHeartbeatResult {
        val body = JSONObject()
            .put("duress", duress)
            .put("comment", comment)
            .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
            .toString()
            .toRequestBody(json)
        val response = call("/api/mobile/escort/$escortSessionId/complete", body, token)
        // The escort object is required, since getJSONObject throws without it; missing statuses
        // fall back to SAFE_RETURN and CLOSED, and silent panic to false.
        val escort = response.getJSONObject("escort")
        return EscortHeartbeatResult(
            status = response.optString("status", "SAFE_RETURN"),
            sessionStatus = escort.optString("status", "CLOSED"),
            silentPanic = response.optBoolean("silent_panic", false)
        )
    }
