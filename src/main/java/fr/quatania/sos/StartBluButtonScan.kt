/*
 * Wraps MainActivity.startBluButtonScan as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class StartBluButtonScan(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startBluButtonScan()
    }
}
