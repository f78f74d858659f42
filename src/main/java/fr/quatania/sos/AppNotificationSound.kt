/*
 * Defines each kind of app notification with a pair of Android notification channels, one normal
 * and one silent, because the app cannot change a channel's sound once the channel exists. builder
 * decides on silence from the quiet argument, the store's global silent mode and the per-sound
 * setting. It then builds on the matching channel and creates that channel on first use.
 * openAndroidSettings opens the system screen for the normal channel.
 */
package fr.quatania.sos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import fr.quatania.sos.storage.SecureDeviceStore

/**
 * vibration makes the channel vibrate and show publicly on the lock screen. alarmTone adds a fixed
 * vibration pattern and, on the normal channel only, the alarm ringtone.
 */
enum class AppNotificationSound(
    val title: String,
    private val channel: String,
    private val silentChannel: String,
    private val channelName: String,
    private val importance: Int,
    private val vibration: Boolean = false,
    private val alarmTone: Boolean = false,
) {
    SAFE_CHECK(
        title = "Demande SafeCheck",
        channel = "escort_check_in",
        silentChannel = "escort_check_in_silent",
        channelName = "Vérification escorte",
        importance = NotificationManager.IMPORTANCE_HIGH,
    ),
    CENTER(
        title = "Messages du centre",
        channel = "client_messages",
        silentChannel = "client_messages_silent",
        channelName = "Messages du centre",
        importance = NotificationManager.IMPORTANCE_DEFAULT,
    ),
    ESCORT_END(
        title = "Fin d’escorte",
        channel = "escort_completion",
        silentChannel = "escort_completion_silent",
        channelName = "Escorte",
        importance = NotificationManager.IMPORTANCE_DEFAULT,
    ),
    BLUETOOTH_PROMPT(
        title = "Demande de confirmation Bluetooth",
        channel = "blu_safety_alert",
        silentChannel = "blu_safety_alert_silent",
        channelName = "Bouton de sécurité",
        importance = NotificationManager.IMPORTANCE_HIGH,
        vibration = true,
    ),
    BLUETOOTH_CONFIRMATION(
        title = "Confirmation d’action Bluetooth",
        channel = "blu_action_confirmation_v2",
        silentChannel = "blu_action_confirmation_silent_v1",
        channelName = "Confirmation bouton de sécurité",
        importance = NotificationManager.IMPORTANCE_HIGH,
        vibration = true,
        alarmTone = true,
    ),
    WKF300(
        title = "Ouverture du direct WKF300",
        channel = "wkf300_live_launch",
        silentChannel = "wkf300_live_launch_silent",
        channelName = "Live WKF300",
        importance = NotificationManager.IMPORTANCE_HIGH,
        vibration = true,
        alarmTone = true,
    ),
    ;

    fun builder(
        context: Context,
        store: SecureDeviceStore,
        quiet: Boolean = false,
    ): Notification.Builder {
        // Any one of the three conditions silences the notification. For example, sound enabled
        // for this kind but app silent mode on still picks silentChannel.
        val silent = quiet || store.appSilentModeEnabled || !store.notificationSoundEnabled(this)
        // From Android O the channel governs sound, so the silent choice is carried by the channel
        // id. The builder's setSound(null) matters for older releases, which have no channels.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, ensureChannel(context, silent))
        } else {
            Notification.Builder(context)
        }.also { builder ->
            if (silent) builder.setSound(null)
        }
    }

    fun openAndroidSettings(context: Context) {
        // Per-channel settings exist only from Android O, so on older releases this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating the normal channel first gives the settings screen a channel to show, even if
        // only the silent one has been used so far.
        val channelId = ensureChannel(context, silent = false)
        context.startActivity(
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId),
        )
    }

    /**
     * A channel is created only when its id is missing. Changing channelName, importance or the
     * flags here therefore leaves channels already on the device unchanged.
     */
    private fun ensureChannel(context: Context, silent: Boolean): String {
        val id = if (silent) silentChannel else channel
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(
                NotificationChannel(id, channelName, importance).apply {
                    if (vibration) {
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        enableVibration(true)
                    }
                    if (alarmTone) {
                        // The pattern is in milliseconds: start at once, vibrate 300, pause 150,
                        // vibrate 500.
                        vibrationPattern = longArrayOf(0, 300, 150, 500)
                    }
                    // Silence wins over alarmTone. Normal channels without alarmTone keep the
                    // system default sound.
                    if (silent) {
                        setSound(null, null)
                    } else if (alarmTone) {
                        setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build(),
                        )
                    }
                },
            )
        }
        return id
    }
}
