@file:JvmName("EscortRealtimeConnectionKt")

package fr.quatania.sos.network

import org.json.JSONObject

/**
 * Missing fields fall back to defaults: ACTIVE status, zero seconds and score, NORMAL risk, no
 * check-in.
 */
fun JSONObject.toEscortHeartbeatResult(
    events: List<String> = emptyList(),
    status: String = "ok",
) = EscortHeartbeatResult(
    status = status,
    sessionStatus = optString("status", "ACTIVE"),
    remainingSeconds = optInt("remaining_seconds", 0),
    events = events,
    transportMode = optString("transport_mode", "AUTO_UNKNOWN"),
    riskScore = optInt("risk_score", 0),
    riskLevel = optString("risk_level", "NORMAL"),
    checkInRequired = optBoolean("check_in_required", false),
    checkInRequestedAt = optNullableString("check_in_requested_at"),
    checkInRespondedAt = optNullableString("check_in_responded_at"),
    escortSessionId = optNullableString("escort_session_id"),
)

/**
 * JSON null, a missing key and a blank string all map to null instead of an empty string.
 */
internal fun JSONObject.optNullableString(name: String) =
    if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)
