/*
 * Wraps MainActivity.removeBluButton as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class RemoveBluButton(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.removeBluButton()
    }
}
