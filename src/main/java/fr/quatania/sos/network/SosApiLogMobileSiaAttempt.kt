/*
 * Reports a mobile SIA send attempt for an event by extending the result's JSON with kind, reason
 * and a center-clock timestamp, and returns the raw reply.
 */
package fr.quatania.sos.network

import fr.quatania.sos.sia.MobileSiaSendResult

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SosApi.logMobileSiaAttempt(
        result: MobileSiaSendResult,
        kind: String,
        reason: String,
        eventId: String,
        token: String,
    ): JSONObject {
        // JSONObject.put replaces existing keys, so these three override any same-named keys from
        // toJson.
        val body =
            result
                .toJson()
                .put("kind", kind)
                .put("reason", reason)
                .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
                .toString()
                .toRequestBody(json)
        return call("/api/mobile/events/$eventId/mobile-sia", body, token)
    }
