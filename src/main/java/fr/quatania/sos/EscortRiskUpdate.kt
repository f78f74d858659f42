/*
 * Holds one escort risk reading: mode, score, level and check-in requirement.
 */
package fr.quatania.sos

data class EscortRiskUpdate(
    val transportMode: String,
    val riskScore: Int,
    val riskLevel: String,
    val checkInRequired: Boolean,
)
