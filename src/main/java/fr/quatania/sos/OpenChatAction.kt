package fr.quatania.sos

internal class OpenChatAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Shares chatOpen with CloseChatAction; only the flag differs.
        activity.chatOpen = true
    }
}
