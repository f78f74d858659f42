/*
 * Forwards the given PermissionOnboardingStep to MainActivity.requestOnboardingPermission and adds
 * no logic of its own.
 */
package fr.quatania.sos

internal class RequestOnboardingPermissionAction(private val activity: MainActivity) : (PermissionOnboardingStep) -> Unit {
    override fun invoke(step: PermissionOnboardingStep) {
        activity.requestOnboardingPermission(step)
    }
}
