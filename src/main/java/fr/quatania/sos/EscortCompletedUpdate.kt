/*
 * Wraps one escort completion summary as an update.
 */
package fr.quatania.sos

data class EscortCompletedUpdate(
    val summary: EscortCompletionSummary,
)
