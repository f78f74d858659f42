/*
 * Carries a Safee Case message with an optional action and event id, both null by default.
 */
package fr.quatania.sos

data class SafeeCaseUpdate(
    val message: String,
    val action: String? = null,
    val eventId: String? = null,
)
