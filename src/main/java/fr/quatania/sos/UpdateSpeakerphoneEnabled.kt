/*
 * Forwards the speakerphone toggle value unchanged to MainActivity.updateSpeakerphoneEnabled as a
 * callback.
 */
package fr.quatania.sos

internal class UpdateSpeakerphoneEnabled(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.updateSpeakerphoneEnabled(enabled)
    }
}
