/*
 * Chat update pairing an open flag, default false, with an optional message.
 */
package fr.quatania.sos

data class MobileChatUpdate(
    val open: Boolean = false,
    val message: MobileChatMessage? = null,
)
