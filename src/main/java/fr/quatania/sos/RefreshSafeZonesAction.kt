/*
 * Calls MainActivity.refreshSafeZones and fixes its Boolean argument to true on every call.
 */
package fr.quatania.sos

internal class RefreshSafeZonesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshSafeZones(true)
    }
}
