/*
 * Routes each start intent, by its action, to SOS live sessions, sirens, escort polling and
 * external Bluetooth button monitoring, with all of them sharing state held in SecureDeviceStore.
 * Every call first handles any stored Bluetooth advertisement, then runs the action branch inside
 * a try, so a failure only changes the notification and stops escort polling. Afterwards,
 * telemetry, movement-sensor monitoring and the restart policy are worked out again from the store
 * rather than from the intent. As a result, a restart with a null intent resumes escort, live
 * session, siren or button monitoring from persisted state.
 */
package fr.quatania.sos

import android.app.Service
import android.content.Intent
import android.hardware.SensorEventListener
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession

/**
 * The class also listens for sensor events, and updateMovementSensorMonitoring runs at the end of
 * every start command, whatever the action was.
 */
class SosForegroundService : Service(), SensorEventListener {
    companion object {
        /**
         * Extras read per action: START_SOS and START_LIVE read an optional "event_id", and each
         * falls back to the store's active event id when it is absent.
         */
        const val ACTION_START_SOS = "fr.quatania.sos.action.START_SOS"
        const val ACTION_START_ESCORT = "fr.quatania.sos.action.START_ESCORT"
        const val ACTION_ESCORT_CHECK_IN_OK = "fr.quatania.sos.action.ESCORT_CHECK_IN_OK"
        const val ACTION_ESCORT_CHECK_IN_HELP = "fr.quatania.sos.action.ESCORT_CHECK_IN_HELP"
        const val ACTION_STOP_ESCORT = "fr.quatania.sos.action.STOP_ESCORT"
        const val ACTION_STOP_LIVE = "fr.quatania.sos.action.STOP_LIVE"
        const val ACTION_SET_SPEAKER = "fr.quatania.sos.action.SET_SPEAKER"
        const val ACTION_START_BLU_MONITOR = "fr.quatania.sos.action.START_BLU_MONITOR"
        const val ACTION_BLU_COMPANION_APPEARED = "fr.quatania.sos.action.BLU_COMPANION_APPEARED"
        const val ACTION_TRIGGER_EXTERNAL_SOS = "fr.quatania.sos.action.TRIGGER_EXTERNAL_SOS"
        const val ACTION_STOP_BLU_MONITOR = "fr.quatania.sos.action.STOP_BLU_MONITOR"
        const val ACTION_RESTART_BLU_MONITOR = "fr.quatania.sos.action.RESTART_BLU_MONITOR"
        const val ACTION_BLU_SCAN_PENDING = "fr.quatania.sos.action.BLU_SCAN_RESULT"
        const val ACTION_BLU_ADVERTISEMENT = "fr.quatania.sos.action.BLU_ADVERTISEMENT"
        const val ACTION_START_LIVE = "fr.quatania.sos.action.START_LIVE"
        const val ACTION_SET_APP_SILENT_MODE = "fr.quatania.sos.action.SET_APP_SILENT_MODE"
        const val ACTION_CHAT_MESSAGE = "fr.quatania.sos.action.CHAT_MESSAGE"
        const val ACTION_CAN_SPEAK_RESPONSE = "fr.quatania.sos.action.CAN_SPEAK_RESPONSE"
        const val ACTION_REFRESH_AUDIO = "fr.quatania.sos.action.REFRESH_AUDIO"
    }

    /**
     * Every branch and the code after the try read this, so it must be assigned before the first
     * onStartCommand, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var store: SecureDeviceStore

    /**
     * Set while a live session exists, and checked by the stop paths before stopSelf; setting
     * branches call it with ?., so with no session a change is only stored.
     */
    private var liveSession: MobileWebRtcSession? = null

    /**
     * Checked by the stop branches so that the service is never asked to stop while escort polling
     * is still marked as running.
     */
    private var escortPolling = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // The advertisement action handles its own payload, while every other action first
            // drains a leftover stored advertisement.
            if (intent?.action != ACTION_BLU_ADVERTISEMENT) {
                processPendingBluAdvertisement()
            }
            when (intent?.action) {
                ACTION_START_SOS -> {
                    val eventId = intent.getStringExtra("event_id") ?: store.getActiveEventId()
                    // An SOS does more than a plain live start: it also starts location
                    // refinement, schedules the mobile SIA fallback and may start a siren.
                    startLive(eventId)
                    startSosLocationRefinement(eventId)
                    scheduleMobileSiaFallback(eventId, "Aucun ACK SIA principal apres delai fallback")
                    startRequestedSiren(intent, eventId)
                }

                ACTION_START_LIVE -> {
                    // With "force_live_restart" set, any existing session is stopped first;
                    // otherwise startLive receives the event id while a session may still exist.
                    if (intent.getBooleanExtra("force_live_restart", false)) {
                        stopLive()
                    }
                    val eventId = intent.getStringExtra("event_id") ?: store.getActiveEventId()
                    startLive(eventId)
                    startRequestedSiren(intent, eventId)
                }

                ACTION_STOP_LIVE -> {
                    store.setActiveSirenKey(null)
                    stopLive()
                    // Clearing the siren key stops a later null-intent restart from replaying the
                    // siren; the service stays up while escort polling or a stored button address
                    // remains.
                    if (!escortPolling && store.getBluButtonAddress().isNullOrBlank()) {
                        stopSelf()
                    }
                }

                ACTION_SET_SPEAKER -> {
                    val enabled = intent.getBooleanExtra("speaker_enabled", true)
                    store.setSpeakerphoneEnabled(enabled)
                    liveSession?.setSpeakerphoneEnabled(enabled && !store.getAppSilentModeEnabled())
                    updateNotification(if (enabled) "Haut-parleur actif" else "Haut-parleur coupe")
                }

                ACTION_SET_APP_SILENT_MODE -> {
                    val enabled = intent.getBooleanExtra("app_silent_mode_enabled", false)
                    store.setAppSilentModeEnabled(enabled)
                    if (enabled) {
                        store.setActiveSirenKey(null)
                        stopSosDeterrenceAudio()
                    }
                    liveSession?.setAppAudioMuted(enabled)
                    liveSession?.setSpeakerphoneEnabled(store.getSpeakerphoneEnabled() && !enabled)
                    updateNotification(if (enabled) "Mode discret total actif" else "Sons application autorises")
                }

                ACTION_CHAT_MESSAGE -> {
                    val messageId = intent.getStringExtra("chat_message_id")
                    val text = intent.getStringExtra("chat_text")
                    // A message is forwarded only when both the id and the text are non-blank, and
                    // otherwise the intent is ignored without any notification.
                    if (!messageId.isNullOrBlank() && !text.isNullOrBlank()) {
                        liveSession?.sendChatMessage(messageId, text)
                        updateNotification("Message tchat envoye")
                    }
                }

                ACTION_CAN_SPEAK_RESPONSE -> {
                    val speakRequestId = intent.getStringExtra("speak_request_id")
                    val canSpeak = intent.getBooleanExtra("can_speak", false)
                    if (!speakRequestId.isNullOrBlank()) {
                        liveSession?.sendCanSpeakResponse(speakRequestId, canSpeak)
                        updateNotification(if (canSpeak) "Reponse envoyee: peut parler" else "Reponse envoyee: ne peut pas parler")
                    }
                }

                ACTION_REFRESH_AUDIO -> {
                    // Stop a running siren whose source is no longer allowed to play.
                    activeSiren()?.let { (_, source) ->
                        if (!store.canPlaySiren(source)) {
                            store.setActiveSirenKey(null)
                            stopSosDeterrenceAudio()
                        }
                    }
                    // The stored volume is a percentage and the session takes a fraction, so 80
                    // becomes 0.8.
                    liveSession?.setOperatorVolume(store.getOperatorVolumePercent() / 100.0)
                }

                // The same intent either starts or stops monitoring, depending on the
                // external-button setting, so a stale start cannot revive a disabled button.
                ACTION_START_BLU_MONITOR ->
                    if (store.isShellyExternalButtonEnabled()) startBluetoothMonitoring() else stopBluetoothMonitoring()

                ACTION_RESTART_BLU_MONITOR ->
                    if (store.isShellyExternalButtonEnabled()) restartBluetoothMonitoring("demande systeme") else stopBluetoothMonitoring()

                ACTION_STOP_BLU_MONITOR -> {
                    SosServiceRestarter.cancel(this)
                    stopBluetoothMonitoring()
                    // Stopping is requested only when neither escort polling nor a live session
                    // still needs the service.
                    if (!escortPolling && liveSession == null) {
                        stopSelf()
                    }
                }

                ACTION_BLU_COMPANION_APPEARED -> {
                    if (store.isShellyExternalButtonEnabled()) {
                        handleCompanionDeviceAppeared(intent.getStringExtra("blu_address"))
                    }
                }

                ACTION_BLU_SCAN_PENDING ->
                    if (store.isShellyExternalButtonEnabled()) processBluScanPendingIntent(intent)

                ACTION_BLU_ADVERTISEMENT ->
                    if (
                        store.isShellyExternalButtonEnabled() &&
                        processBluAdvertisementIntent(intent)
                    ) {
                        store.clearPendingBluAdvertisement()
                    }

                ACTION_TRIGGER_EXTERNAL_SOS ->
                    triggerExternalSos(
                        source = intent.getStringExtra("external_source") ?: "external_button",
                        label = intent.getStringExtra("external_label") ?: "bouton externe",
                        historyType = intent.getStringExtra("external_history_type") ?: "EXTERNAL_BUTTON",
                        deterrenceAudio = intent.getBooleanExtra(
                            "deterrence_audio",
                            store.canPlaySiren(SosSirenSource.BLUETOOTH)
                        )
                    )

                // While an ESCORT safety confirmation is pending this branch does nothing, so
                // escort polling cannot resume before confirmation.
                ACTION_START_ESCORT -> if (store.getPendingSafetyConfirmationType() == "ESCORT") Unit else startEscortPolling(
                    intent.getStringExtra("escort_session_id") ?: store.getActiveEscortId()
                )
                ACTION_ESCORT_CHECK_IN_OK -> respondToEscortCheckIn(false)
                ACTION_ESCORT_CHECK_IN_HELP -> respondToEscortCheckIn(true)
                ACTION_STOP_ESCORT -> stopEscortWithFinalHeartbeat()
                else -> {
                    // Missing or unknown action: resume whatever the store still holds.
                    if (!store.getBluButtonAddress().isNullOrBlank()) {
                        startBluetoothMonitoring()
                    }
                    // Once a safety confirmation is pending, only a notice is shown, and both the
                    // escort resume and the live resume below are skipped.
                    if (store.getPendingSafetyConfirmationType() != null) {
                        updateNotification("Traitement centre clôturé - confirmation de sécurité attendue")
                    }
                    if (store.getPendingSafetyConfirmationType() == null) {
                        store.getActiveEscortId()?.let { startEscortPolling(it) }
                    }
                    if (
                        store.getActiveEscortId() == null &&
                        store.getPendingSafetyConfirmationType() == null
                    ) {
                        // The help-request event is used as a fallback only while the help flow is
                        // ASSISTANCE_ACTIVE; in any other state, no live session resumes.
                        val eventId = store.getActiveEventId() ?: store.getHelpRequestEventId()?.takeIf {
                            store.getHelpFlowState() == HelpFlowState.ASSISTANCE_ACTIVE
                        }
                        if (eventId != null) {
                            startLive(eventId)
                            scheduleMobileSiaFallback(eventId, "Reprise service: ACK SIA principal absent")
                        }
                    }
                }
            }
            // Only a system restart with a null intent, and no pending confirmation, replays the
            // persisted siren for its event and source.
            if (intent == null && store.getPendingSafetyConfirmationType() == null) {
                activeSiren()?.let { (eventId, source) ->
                    startSosDeterrenceAudio(eventId, source)
                }
            }
        } catch (error: Exception) {
            updateNotification("Protection suspendue: ${error.message ?: "erreur locale"}")
            stopEscortPolling()
            // After a failure, the service stops only when no live session is running and no
            // button address is stored.
            if (liveSession == null && store.getBluButtonAddress().isNullOrBlank()) {
                stopSelf()
            }
        }
        // This code runs after the try, so it also runs after a failure; telemetry stays on while
        // any of the active event, the escort or a button address exists.
        if (store.getActiveEventId() != null || store.getActiveEscortId() != null || !store.getBluButtonAddress().isNullOrBlank()) {
            startTerminalTelemetry()
        } else {
            stopTerminalTelemetry()
        }
        updateMovementSensorMonitoring()
        // The checks are made in order: no pending confirmation with an escort or an active event
        // gives STICKY, an ASSISTANCE_ACTIVE help event gives STICKY, and otherwise the result is
        // NOT_STICKY only when the button address is blank. For example, a pending confirmation
        // with no help event and a stored address still gives STICKY.
        return if (store.getPendingSafetyConfirmationType() == null && store.getActiveEscortId() != null) START_STICKY else if (store.getPendingSafetyConfirmationType() == null && store.getActiveEventId() != null) START_STICKY else if (store.getHelpRequestEventId() != null && store.getHelpFlowState() == HelpFlowState.ASSISTANCE_ACTIVE) START_STICKY else if (store.getBluButtonAddress().isNullOrBlank()) START_NOT_STICKY else START_STICKY
    }

}
