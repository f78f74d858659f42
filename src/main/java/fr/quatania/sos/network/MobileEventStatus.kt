/*
 * Immutable value holding an event's status, an optional mobile status and a live flag.
 */
package fr.quatania.sos.network

data class MobileEventStatus(
    val eventId: String,
    val status: String,
    val mobileStatus: String?,
    val liveEnabled: Boolean
)
