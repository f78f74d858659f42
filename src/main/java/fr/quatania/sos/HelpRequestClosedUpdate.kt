/*
 * Pairs a closed help request's event id with its closing message.
 */
package fr.quatania.sos

data class HelpRequestClosedUpdate(
    val eventId: String,
    val message: String,
)
