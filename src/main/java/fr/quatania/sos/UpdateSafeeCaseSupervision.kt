/*
 * Forwards the supervision toggle value unchanged to MainActivity.updateSafeeCaseSupervision as a
 * callback object.
 */
package fr.quatania.sos

internal class UpdateSafeeCaseSupervision(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.updateSafeeCaseSupervision(
            enabled,
        )
    }
}
