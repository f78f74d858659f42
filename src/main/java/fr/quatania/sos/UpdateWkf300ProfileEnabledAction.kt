/*
 * Forwards a profile id and an enabled flag unchanged to MainActivity.updateWkf300ProfileEnabled.
 */
package fr.quatania.sos

internal class UpdateWkf300ProfileEnabledAction(private val activity: MainActivity) : (String, Boolean) -> Unit {
    override fun invoke(profileId: String, enabled: Boolean) {
        activity.updateWkf300ProfileEnabled(profileId, enabled)
    }
}
