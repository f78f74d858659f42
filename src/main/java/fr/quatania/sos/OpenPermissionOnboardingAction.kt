/*
 * Exposes MainActivity.openPermissionOnboarding as a no-argument callback that only delegates.
 */
package fr.quatania.sos

internal class OpenPermissionOnboardingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openPermissionOnboarding()
    }
}
