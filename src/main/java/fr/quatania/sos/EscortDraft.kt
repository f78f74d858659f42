/*
 * Destination and timing choices for starting an escort; the duration estimate is optional.
 */
package fr.quatania.sos

data class EscortDraft(
    val destinationType: String,
    val destinationLabel: String,
    val destinationAddress: String?,
    val destinationLat: Double,
    val destinationLng: Double,
    val safetyMarginMinutes: Int,
    val estimatedDurationMinutes: Int? = null,
)
