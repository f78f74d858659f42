/*
 * One escort heartbeat reply. Only status and sessionStatus are required; the rest default to
 * zero, false, empty, null or fixed strings such as NORMAL.
 */
package fr.quatania.sos.network

data class EscortHeartbeatResult(
    val status: String,
    val sessionStatus: String,
    val remainingSeconds: Int = 0,
    val silentPanic: Boolean = false,
    val events: List<String> = emptyList(),
    val transportMode: String = "AUTO_UNKNOWN",
    val riskScore: Int = 0,
    val riskLevel: String = "NORMAL",
    val checkInRequired: Boolean = false,
    val checkInRequestedAt: String? = null,
    val checkInRespondedAt: String? = null,
    val escortSessionId: String? = null,
)
