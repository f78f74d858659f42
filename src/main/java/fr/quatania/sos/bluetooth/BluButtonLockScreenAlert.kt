package fr.quatania.sos.bluetooth

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.storage.SecureDeviceStore

/**
 * Notifications shown on the lock screen for the Shelly BLU button: the press just received
 * (BLUETOOTH_PROMPT) and the outcome of the action it started (BLUETOOTH_CONFIRMATION).
 */
object BluButtonLockScreenAlert {
    private const val PRESS_NOTIFICATION_ID = 8406
    private const val RESULT_NOTIFICATION_ID = 8408

    /**
     * A frame repeating the last alerted packet id (or, without ids, arriving within this window)
     * is the same press seen again by another scan path.
     */
    private const val REPEAT_WINDOW_MS = 30_000L

    /**
     * Posts the press once, however many scan paths deliver it; returns true when it was new.
     */
    fun notifyOnce(context: Context, advertisement: ShellyBluAdvertisement): Boolean {
        val press = advertisement.buttonPress ?: return false
        val store = SecureDeviceStore(context)
        val recent = advertisement.detectedAt - store.bluButtonLastAlertAt in 0L until REPEAT_WINDOW_MS
        if (recent && advertisement.packetId == store.bluButtonLastAlertPacketId) return false
        store.bluButtonLastAlertPacketId = advertisement.packetId
        store.bluButtonLastAlertAt = advertisement.detectedAt
        val builder = AppNotificationSound.BLUETOOTH_PROMPT.builder(context, store)
            .setContentTitle("Bouton de sécurité")
            .setContentText("${pressLabel(press)} reçu de ${advertisement.name ?: advertisement.address}")
            .setCategory(Notification.CATEGORY_ALARM)
        openAppIntent(context)?.let { builder.setContentIntent(it).setFullScreenIntent(it, true) }
        post(context, PRESS_NOTIFICATION_ID, builder)
        return true
    }

    fun notifyActionResult(context: Context, title: String, text: String) {
        val builder = AppNotificationSound.BLUETOOTH_CONFIRMATION.builder(context, SecureDeviceStore(context))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
        openAppIntent(context)?.let { builder.setContentIntent(it) }
        post(context, RESULT_NOTIFICATION_ID, builder)
    }

    private fun post(context: Context, id: Int, builder: Notification.Builder) {
        context.getSystemService(NotificationManager::class.java)!!.notify(
            id,
            builder
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun openAppIntent(context: Context): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        launch.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun pressLabel(press: ShellyButtonPress): String = when (press) {
        ShellyButtonPress.SINGLE_PRESS -> "Appui simple"
        ShellyButtonPress.DOUBLE_PRESS -> "Double appui"
        ShellyButtonPress.TRIPLE_PRESS -> "Triple appui"
        ShellyButtonPress.LONG_PRESS -> "Appui long"
    }
}
