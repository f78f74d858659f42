/*
 * Forwards the toggle value unchanged to MainActivity.updateSafeeCaseEnabled as a callback.
 */
package fr.quatania.sos

internal class UpdateSafeeCaseEnabled(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.updateSafeeCaseEnabled(enabled)
    }
}
