/*
 * Pairs an escort timeout's event id with its message text.
 */
package fr.quatania.sos

data class EscortTimeoutUpdate(
    val eventId: String,
    val message: String,
)
