package fr.quatania.sos

/**
 * Click callback that asks onOpen to show the PROTECTION settings page.
 */
internal class OpenProtectionPage(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.PROTECTION)
    }
}
