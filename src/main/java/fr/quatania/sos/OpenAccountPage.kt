package fr.quatania.sos

/**
 * Click callback that asks onOpen to show the ACCOUNT settings page.
 */
internal class OpenAccountPage(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.ACCOUNT)
    }
}
