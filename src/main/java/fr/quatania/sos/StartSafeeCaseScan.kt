/*
 * Wraps MainActivity.startSafeeCaseScan as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class StartSafeeCaseScan(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startSafeeCaseScan()
    }
}
