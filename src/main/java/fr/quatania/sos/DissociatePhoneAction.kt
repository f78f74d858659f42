/*
 * Exposes MainActivity.dissociatePhone as a no-argument callback that only delegates.
 */
package fr.quatania.sos

internal class DissociatePhoneAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.dissociatePhone()
    }
}
