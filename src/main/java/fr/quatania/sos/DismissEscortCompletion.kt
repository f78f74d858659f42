/*
 * Wraps MainActivity.dismissEscortCompletion as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class DismissEscortCompletion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.dismissEscortCompletion()
    }
}
