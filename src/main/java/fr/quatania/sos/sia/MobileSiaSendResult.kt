/*
 * Records the outcome of sending one frame for an account, including status, attempt count,
 * acknowledgement payload, receiver and per-attempt details. toJson writes snake_case keys plus
 * created_at, and fromJson reads the same keys back, so the two key sets must change together;
 * created_at is never read back.
 */
package fr.quatania.sos.sia

import fr.quatania.sos.network.optNullableString
import org.json.JSONArray
import org.json.JSONObject

data class MobileSiaSendResult(
    val status: String,
    val attempts: Int,
    val ackPayload: String?,
    val error: String?,
    val endpoint: String?,
    val receiverIp: String?,
    val receiverPort: Int?,
    val account: String,
    val frame: String,
    val hasOsmUrl: Boolean,
    val details: List<MobileSiaAttemptDetail>,
) {
    /**
     * Only an exact, case-sensitive "ACK" counts; a status missing from parsed JSON reads as an
     * empty string, so this is false.
     */
    val acknowledged: Boolean get() = status == "ACK"

    fun toJson(): JSONObject {
        val detailArray = JSONArray()
        // org.json removes a key whose put value is null, so a detail lacking response or error
        // omits those keys.
        details.forEach { detail ->
            detailArray.put(
                JSONObject()
                    .put("endpoint", detail.endpoint)
                    .put("attempt", detail.attempt)
                    .put("response", detail.response)
                    .put("error", detail.error)
            )
        }
        // created_at takes the clock at each call, so serializing the same result twice yields
        // different timestamps.
        return JSONObject()
            .put("status", status)
            .put("attempts", attempts)
            .put("ack_payload", ackPayload)
            .put("error", error)
            .put("endpoint", endpoint)
            .put("receiver_ip", receiverIp)
            .put("receiver_port", receiverPort)
            .put("account", account)
            .put("frame", frame)
            .put("has_osm_url", hasOsmUrl)
            .put("details", detailArray)
            .put("created_at", System.currentTimeMillis())
    }

    companion object {
        fun fromJson(raw: String?): MobileSiaSendResult? {
            // Null or blank input, and inside runCatching any parse failure such as malformed
            // JSON, returns null instead of throwing.
            if (raw.isNullOrBlank()) return null
            return runCatching {
                val json = JSONObject(raw)
                val detailArray = json.optJSONArray("details") ?: JSONArray()
                val details = mutableListOf<MobileSiaAttemptDetail>()
                for (index in 0 until detailArray.length()) {
                    // Array entries that are not JSON objects are skipped.
                    val item = detailArray.optJSONObject(index) ?: continue
                    details += MobileSiaAttemptDetail(
                        endpoint = item.optString("endpoint"),
                        attempt = item.optInt("attempt"),
                        response = item.optNullableString("response"),
                        error = item.optNullableString("error")
                    )
                }
                // A missing, zero or negative receiver_port reads as 0 or less and becomes null,
                // so 0 gives null while 5000 stays 5000.
                MobileSiaSendResult(
                    status = json.optString("status"),
                    attempts = json.optInt("attempts", 0),
                    ackPayload = json.optNullableString("ack_payload"),
                    error = json.optNullableString("error"),
                    endpoint = json.optNullableString("endpoint"),
                    receiverIp = json.optNullableString("receiver_ip"),
                    receiverPort = json.optInt("receiver_port", 0).takeIf { it > 0 },
                    account = json.optString("account"),
                    frame = json.optString("frame"),
                    hasOsmUrl = json.optBoolean("has_osm_url", false),
                    details = details
                )
            }.getOrNull()
        }
    }
}
