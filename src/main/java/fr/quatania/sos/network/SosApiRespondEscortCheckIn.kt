/*
 * Answers an escort check-in with the needs-help flag and a center-clock timestamp, then builds a
 * heartbeat result from the reply's escort object, events and status.
 */
package fr.quatania.sos.network

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SosApi.respondEscortCheckIn(
        needsHelp: Boolean,
        escortSessionId: String,
        token: String,
    ): EscortHeartbeatResult {
        val body =
            JSONObject()
                .put("needs_help", needsHelp)
                .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
                .toString()
                .toRequestBody(json)
        val response = call("/api/mobile/escort/$escortSessionId/check-in", body, token)
        // The escort object is required; getJSONObject throws when it is absent.
        val escort = response.getJSONObject("escort")
        // A missing events array gives an empty list; entries are read as strings in array order.
        val eventsArray = response.optJSONArray("events") ?: JSONArray()
        val events = buildList {
            for (index in 0 until eventsArray.length()) {
                add(eventsArray.getString(index))
            }
        }
        // The status falls back to ok when the reply has none.
        return escort.toEscortHeartbeatResult(events, response.optString("status", "ok"))
    }
