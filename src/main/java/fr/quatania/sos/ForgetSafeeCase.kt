/*
 * Wraps MainActivity.forgetSafeeCase as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class ForgetSafeeCase(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.forgetSafeeCase()
    }
}
