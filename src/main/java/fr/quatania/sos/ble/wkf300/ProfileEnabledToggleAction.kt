/*
 * Adapts a switch callback by pairing each new checked value with the captured profile's id.
 */
package fr.quatania.sos.ble.wkf300

class ProfileEnabledToggleAction(
    private val onProfileEnabledChange: (String, Boolean) -> Unit,
    private val profile: Wkf300DeviceProfile,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onProfileEnabledChange(profile.id, checked)
    }
}
