/*
 * Passes a SafeZoneDraft unchanged to MainActivity.saveSafeZone as a callback.
 */
package fr.quatania.sos

internal class SaveSafeZoneAction(private val activity: MainActivity) : (SafeZoneDraft) -> Unit {
    override fun invoke(draft: SafeZoneDraft) {
        activity.saveSafeZone(draft)
    }
}
