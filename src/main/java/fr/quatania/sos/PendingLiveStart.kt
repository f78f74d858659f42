/*
 * Holds an event id together with its optional siren source.
 */
package fr.quatania.sos

internal data class PendingLiveStart(
    val eventId: String,
    val sirenSource: SosSirenSource?,
)
