/*
 * Raises and tracks SOS alerts from a Bluetooth button and from external alarm sources inside a
 * long-running service. Each path builds a ProtectionWorkflow over the shared SecureDeviceStore
 * and sends the SOS with the latest location fix. The event id it returns then drives live
 * tracking, location refinement, a delayed mobile fallback and optional deterrence audio. If
 * sending fails, an immediate mobile fallback is tried and the failure is reported to the
 * notification and to listeners. Two busy flags stop each path from overlapping itself, and each
 * is cleared in a finally block when its coroutine ends.
 */
package fr.quatania.sos

import android.app.Service
import android.content.pm.ServiceInfo
import android.hardware.SensorEventListener
import android.os.Build
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    companion object {
        /**
         * Notification id used when an external SOS promotes the service to the foreground.
         */
        private const val EXTERNAL_SOS_FOREGROUND_ID = 84
    }
    /**
     * Coroutines run on the main dispatcher, so the busy flags are written on the main thread. The
     * SupervisorJob keeps one failed SOS coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var store: SecureDeviceStore

    /**
     * Cleared at the end of every Bluetooth SOS coroutine, whether it succeeded or failed.
     */
    private var bluActionInProgress = false
    /**
     * Set before the external SOS coroutine starts and cleared in its finally block. While it is
     * true, further external triggers are dropped.
     */
    private var externalSosInProgress = false
    private fun executeBluSos(initialFix: CriticalLocationFix?, press: ShellyButtonPress) {
        scope.launch {
            try {
                val workflow = ProtectionWorkflow(store)
                // A null fix sends null coordinates and reports the quality as LOST. Any exception
                // here skips every follow-up step and goes straight to the catch branch.
                val result = workflow.triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracyMeters = initialFix?.accuracy,
                    gpsQuality = (initialFix?.reliability() ?: GpsReliability.LOST).name,
                    batteryLevel = batteryLevel()
                )
                vibrate(longArrayOf(0, 500))
                // The live session, refinement, fallback timer and audio all use the event id
                // returned by triggerSos, so they can only start after it succeeds.
                startLive(result.eventId)
                startSosLocationRefinement(eventId = result.eventId, initialFix = initialFix)
                scheduleMobileSiaFallback(
                    eventId = result.eventId,
                    reason = "SOS Bluetooth sans ACK SIA principal apres delai fallback"
                )
                startSosDeterrenceAudio(result.eventId, SosSirenSource.BLUETOOTH)
                updateNotification("SOS Bluetooth transmis - live actif")
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this@SosForegroundService,
                    title = "SOS transmis",
                    text = "L'alerte est active et le centre a été informé."
                )
                publishBluAction("SOS declenche par ${pressLabel(press).lowercase()}", "SOS_TRIGGERED")
            } catch (exc: Exception) {
                updateNotification("Echec SOS Bluetooth: ${exc.message}")
                // The fallback is wrapped so that its own failure cannot stop the result alert and
                // failure event below.
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec SOS Bluetooth principal: ${exc.message ?: "backend indisponible"}",
                        initialFix = initialFix
                    )
                }
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this@SosForegroundService,
                    title = "Échec SOS",
                    text = exc.message ?: "L'alerte n'a pas pu être transmise."
                )
                publishBluAction("Echec SOS Bluetooth: ${exc.message}", "SOS_FAILED")
            } finally {
                bluActionInProgress = false
            }
        }
    }

    private fun triggerExternalSos(
        source: String,
        displayName: String,
        historyTitle: String,
        startSoundAndVibration: Boolean
    ) {
        if (externalSosInProgress) return
        // Example: with active event E1 and no active escort, a repeated alarm re-arms live
        // tracking for E1 and returns. With an escort active, this branch is skipped and a new SOS
        // is raised.
        val existingEventId = store.getActiveEventId()
        // An SOS is already running: refresh its live session instead of raising a second one.
        if (existingEventId != null && store.getActiveEscortId() == null) {
            appendAppHistory(
                store = store,
                title = historyTitle,
                summary = "Alarm_ON recu pendant SOS actif",
                payload = "Aucun second SOS lance."
            )
            // All three restart steps share one runCatching, so a failure in startLive also skips
            // refinement and fallback scheduling. That failure is only recorded in the history.
            runCatching {
                startLive(existingEventId)
                startSosLocationRefinement(existingEventId)
                scheduleMobileSiaFallback(
                    eventId = existingEventId,
                    reason = "SOS $displayName deja actif sans ACK SIA principal apres delai fallback"
                )
            }.onFailure { exc ->
                appendAppHistory(
                    store = store,
                    title = historyTitle,
                    summary = "Relance live $displayName impossible",
                    payload = exc.message.orEmpty()
                )
            }
            publishExternalSosAction(
                source,
                "Alarm_ON recu pendant SOS actif - live verifie",
                "SOS_ALREADY_ACTIVE",
                existingEventId
            )
            updateNotification("SOS deja actif - live verifie")
            return
        }

        // Set before launching, so a second trigger that arrives while this SOS is in flight
        // returns at the first check.
        externalSosInProgress = true
        // The fix is read once and reused for both the SOS and any immediate fallback, so both
        // report the same position.
        val initialFix = criticalLocation.peekRecentFix()
        prepareExternalSosForeground(source, "$displayName: envoi SOS")
        updateNotification("$displayName: envoi SOS")
        scope.launch {
            try {
                val result = ProtectionWorkflow(store).triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracyMeters = initialFix?.accuracy,
                    gpsQuality = (initialFix?.reliability() ?: GpsReliability.LOST).name,
                    batteryLevel = batteryLevel(),
                    acceptedAlarmActionBy = source
                )
                vibrate(longArrayOf(0, 500))
                startLive(result.eventId)
                startSosLocationRefinement(eventId = result.eventId, initialFix = initialFix)
                scheduleMobileSiaFallback(
                    eventId = result.eventId,
                    reason = "SOS $displayName sans ACK SIA principal apres delai fallback"
                )
                // Only the deterrence audio depends on this flag. The vibration above runs on
                // every successful send.
                if (startSoundAndVibration) {
                    startSosDeterrenceAudio(result.eventId, SosSirenSource.BLUETOOTH)
                }
                updateNotification("SOS $displayName transmis - live actif")
                publishExternalSosAction(
                    source,
                    "SOS declenche par $displayName",
                    "SOS_TRIGGERED",
                    result.eventId
                )
            } catch (exc: Exception) {
                appendAppHistory(store, historyTitle, "Echec SOS $displayName", exc.message.orEmpty())
                updateNotification("Echec SOS $displayName: ${exc.message}")
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec SOS $displayName principal: ${exc.message ?: "backend indisponible"}",
                        initialFix = initialFix
                    )
                }
                // No event id is passed here because triggerSos failed before returning one.
                publishExternalSosAction(
                    source,
                    "Echec SOS $displayName: ${exc.message}",
                    "SOS_FAILED"
                )
            } finally {
                externalSosInProgress = false
            }
        }
    }

    private fun prepareExternalSosForeground(source: String, text: String) {
        // Below API 34 the service is not promoted here; the caller still updates the notification
        // text.
        if (Build.VERSION.SDK_INT < 34) {
            return
        }
        // Only these two source values promote the service to the foreground. Any other source
        // gets just the notification update.
        if (
            source != "safee_case" &&
            source != "wkf300"
        ) {
            return
        }
        runCatching {
            // Uses the connected-device foreground type. If the promotion throws, the text is
            // still shown through updateNotification.
            startForeground(
                EXTERNAL_SOS_FOREGROUND_ID,
                notification(text),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        }.onFailure {
            updateNotification(text)
        }
    }

}
