/*
 * Wraps MainActivity.requestHelp as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class RequestHelp(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestHelp()
    }
}
