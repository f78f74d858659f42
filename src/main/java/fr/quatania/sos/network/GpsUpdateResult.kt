/*
 * Immutable pair of an event identifier and its status string.
 */
package fr.quatania.sos.network

data class GpsUpdateResult(
    val eventId: String,
    val status: String,
)
