/*
 * Immutable pair of an event id and its event type, compared and hashed by value.
 */
package fr.quatania.sos.network

data class PendingSafetyConfirmation(
    val eventId: String,
    val eventType: String
)
