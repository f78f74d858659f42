/*
 * Forwards a notification id to MainActivity.archiveClientNotification as a (String) -> Unit
 * callback.
 */
package fr.quatania.sos

internal class ArchiveClientNotificationAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(id: String) {
        activity.archiveClientNotification(id)
    }
}
