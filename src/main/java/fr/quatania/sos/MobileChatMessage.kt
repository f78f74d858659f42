/*
 * Immutable chat message whose sentAt timestamp is kept as unparsed text.
 */
package fr.quatania.sos

data class MobileChatMessage(
    val id: String,
    val sender: String,
    val text: String,
    val sentAt: String,
)
