/*
 * Exposes MainActivity.markPermissionIntroVideoSeen as a no-argument callback;
 * BypassPermissionOnboardingAction also calls it.
 */
package fr.quatania.sos

internal class MarkPermissionIntroVideoSeenAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.markPermissionIntroVideoSeen()
    }
}
