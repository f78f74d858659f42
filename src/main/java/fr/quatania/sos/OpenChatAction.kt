package fr.quatania.sos

internal class OpenChatAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Shares setChatOpen with CloseChatAction; only the flag differs.
        activity.chatOpen = true
    }
}
