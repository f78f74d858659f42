package fr.quatania.sos

/**
 * Click callback that asks onOpen to show the DEVELOPER settings page.
 */
internal class OpenDeveloperPage(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.DEVELOPER)
    }
}
