package fr.quatania.sos

internal class BypassPermissionOnboardingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Skips the onboarding for the rest of this session only
        activity.markPermissionIntroVideoSeen()
        // Sets the session flag before hiding the onboarding, so it is in place when visibility
        // changes.
        activity.permissionOnboardingBypassedThisSession = true
        activity.permissionOnboardingVisible = false
    }
}
