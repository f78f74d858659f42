/*
 * Immutable value holding an escort session's identifiers, destination, timing, risk and check-in
 * data, with Kotlin-generated equality and copy.
 */
package fr.quatania.sos.network

/**
 * Only destinationAddress and both check-in timestamps accept null, and the timestamps default to
 * null so constructors may omit them.
 */
data class EscortResult(
    val escortSessionId: String,
    val eventId: String,
    val status: String,
    val destinationType: String,
    val destinationLabel: String,
    val destinationAddress: String?,
    val destinationLat: Double,
    val destinationLng: Double,
    val distanceMeters: Int,
    val estimatedDurationMinutes: Int,
    val safetyMarginMinutes: Int,
    val estimatedArrivalAt: String,
    val safetyDeadlineAt: String,
    val startedAt: String,
    val remainingSeconds: Int,
    val transportMode: String,
    val riskScore: Int,
    val riskLevel: String,
    val checkInRequired: Boolean,
    val centerClosedPendingSafety: Boolean,
    val checkInRequestedAt: String? = null,
    val checkInRespondedAt: String? = null,
)
