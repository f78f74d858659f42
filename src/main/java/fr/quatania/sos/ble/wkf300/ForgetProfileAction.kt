/*
 * Captures a profile so a no-argument call hands only its id to onForget.
 */
package fr.quatania.sos.ble.wkf300

class ForgetProfileAction(
    private val onForget: (String) -> Unit,
    private val profile: Wkf300DeviceProfile,
) : () -> Unit {
    override fun invoke() {
        onForget(profile.id)
    }
}
