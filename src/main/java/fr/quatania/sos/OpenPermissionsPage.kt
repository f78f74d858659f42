package fr.quatania.sos

/**
 * Click callback that asks onOpen to show the PERMISSIONS settings page.
 */
internal class OpenPermissionsPage(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.PERMISSIONS)
    }
}
