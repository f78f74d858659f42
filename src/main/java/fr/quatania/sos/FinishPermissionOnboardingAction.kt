/*
 * Exposes MainActivity.finishPermissionOnboarding as a no-argument callback that only delegates.
 */
package fr.quatania.sos

internal class FinishPermissionOnboardingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.finishPermissionOnboarding()
    }
}
