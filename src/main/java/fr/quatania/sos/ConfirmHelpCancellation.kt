/*
 * Forwards a sentAt string to MainActivity.confirmHelpCancellation and returns its Boolean result.
 */
package fr.quatania.sos

internal class ConfirmHelpCancellation(
    private val activity: MainActivity,
) : (String) -> Boolean {
    override fun invoke(sentAt: String): Boolean =
        activity.confirmHelpCancellation(sentAt)
}
