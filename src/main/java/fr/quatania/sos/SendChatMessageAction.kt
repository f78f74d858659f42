/*
 * Forwards the message string to MainActivity.sendChatMessage as a callback.
 */
package fr.quatania.sos

internal class SendChatMessageAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.sendChatMessage(message)
    }
}
