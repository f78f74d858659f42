/*
 * Starts the activity's profileCameraLauncher with a null input each time it is invoked.
 */
package fr.quatania.sos

internal class LaunchProfileCameraAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.profileCameraLauncher.launch(null)
    }
}
