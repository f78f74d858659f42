/*
 * Carries a WKF300 message with an optional action and event id, both null by default.
 */
package fr.quatania.sos

data class Wkf300Update(
    val message: String,
    val action: String? = null,
    val eventId: String? = null,
)
