/*
 * Forwards a notification id to MainActivity.markClientNotificationRead as a String callback.
 */
package fr.quatania.sos

internal class MarkClientNotificationReadAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(id: String) {
        activity.markClientNotificationRead(id)
    }
}
