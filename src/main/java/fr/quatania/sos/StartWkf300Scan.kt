/*
 * Wraps MainActivity.startWkf300Scan as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class StartWkf300Scan(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startWkf300Scan()
    }
}
