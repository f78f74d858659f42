package fr.quatania.sos

/**
 * Click callback that asks onOpen to show the INFORMATION settings page.
 */
internal class OpenInformationPage(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.INFORMATION)
    }
}
