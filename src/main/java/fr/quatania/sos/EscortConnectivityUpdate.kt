/*
 * Reports whether escort connectivity was lost, with its user message.
 */
package fr.quatania.sos

data class EscortConnectivityUpdate(
    val lost: Boolean,
    val message: String,
)
