/*
 * Posts one notification, with an auto-cancel flag, announcing that an escort has ended; tapping
 * it reopens MainActivity. AppNotificationSound supplies the builder, keyed by ESCORT_END and the
 * store.
 */
package fr.quatania.sos

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fr.quatania.sos.storage.SecureDeviceStore

object EscortCompletionNotifier {
    /**
     * A fixed id makes each new completion notification replace the previous one.
     */
    private const val NOTIFICATION_ID = 8404

    fun notify(
        context: Context,
        message: String = escortCompletionMessage(),
        title: String = "Escorte terminée",
    ) {
        val store = SecureDeviceStore(context)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        val pending = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        nm.notify(
            NOTIFICATION_ID,
            AppNotificationSound.ESCORT_END.builder(context, store)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(Notification.BigTextStyle().bigText(message))
                .setSmallIcon(android.R.drawable.checkbox_on_background)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build(),
        )
    }
}
