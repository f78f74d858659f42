package fr.quatania.sos

/**
 * Click callback that asks onOpen to show the CENTER settings page.
 */
internal class OpenCenterPage(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.CENTER)
    }
}
