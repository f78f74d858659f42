/*
 * Forwards the silent-mode toggle value unchanged to MainActivity.updateAppSilentModeEnabled as a
 * callback.
 */
package fr.quatania.sos

internal class UpdateAppSilentModeEnabled(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.updateAppSilentModeEnabled(enabled)
    }
}
