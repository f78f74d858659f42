/*
 * Exposes MainActivity.removeProfilePhoto as a no-argument callback that only delegates.
 */
package fr.quatania.sos

internal class RemoveProfilePhotoAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.removeProfilePhoto()
    }
}
