/*
 * Result of a finished escort; arrivedAt is epoch milliseconds.
 */
package fr.quatania.sos

data class EscortCompletionSummary(
    val destinationType: String,
    val destinationLabel: String,
    val destinationAddress: String,
    val durationSeconds: Long,
    val distanceMeters: Int,
    val arrivedAt: Long,
)
