package fr.quatania.sos

internal class CloseChatAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Shares chatOpen with OpenChatAction; false closes the chat.
        activity.chatOpen = false
    }
}
