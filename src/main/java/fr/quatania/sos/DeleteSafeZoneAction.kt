/*
 * Forwards a safe zone id to MainActivity.deleteSafeZone as a String callback.
 */
package fr.quatania.sos

internal class DeleteSafeZoneAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(safeZoneId: String) {
        activity.deleteSafeZone(safeZoneId)
    }
}
