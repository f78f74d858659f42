/*
 * Immutable holder of an event's identifier, status string and live-enabled flag.
 */
package fr.quatania.sos.network

data class HelpRequestStatus(
    val eventId: String,
    val status: String,
    val liveEnabled: Boolean,
)
