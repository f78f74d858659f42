/*
 * Forwards the enabled flag to MainActivity.updateWkf300AjaxPanicEnabled as a Boolean callback.
 */
package fr.quatania.sos

internal class UpdateWkf300AjaxPanicEnabledAction(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.updateWkf300AjaxPanicEnabled(enabled)
    }
}
