/*
 * Carries an event type and its message as one value.
 */
package fr.quatania.sos

data class ProtectionPurgedUpdate(
    val eventType: String,
    val message: String,
)
