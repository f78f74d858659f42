/*
 * Turns Bluetooth button presses into either a favorite-destination escort or a 30-minute
 * vigilance escort, and reports every outcome through MobileInteractionBus, the lock-screen alert
 * and the service notification. Both start paths use the same guards: the bluActionInProgress
 * flag, the active escort and event ids in the store, and the fine-location permission. After
 * those checks each path launches a coroutine that waits for a high-accuracy fix, calls
 * ProtectionWorkflow.startEscort and starts polling the returned session. publishBluAction adds
 * the button's stored status to each message, and pressLabel supplies the French press names used
 * in message text.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import androidx.core.app.ActivityCompat
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later presses can still
     * launch work. Dispatchers.Main means the flag reset in each finally block runs on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Must be assigned before either start method runs, because both read it first thing; reading
     * it unassigned throws UninitializedPropertyAccessException.
     */
    private lateinit var store: SecureDeviceStore

    /**
     * True from just before a start coroutine is launched until its finally block runs. A press
     * during that window is dropped with no message, notification or alert.
     */
    private var bluActionInProgress = false

    /**
     * Only "safee_case" and "wkf300" have a branch; any other source matches nothing and the
     * message is silently dropped.
     */
    private fun publishExternalSosAction(source: String, message: String, action: String, eventId: String) {
        when (source) {
            "safee_case" -> MobileInteractionBus.publishSafeeCase(
                SafeeCaseUpdate(message = message, action = action, eventId = eventId)
            )
            "wkf300" -> MobileInteractionBus.publishWkf300(
                Wkf300Update(message = message, action = action, eventId = eventId)
            )
        }
    }

    private fun startFavoriteEscortFromBlu(favoriteId: String, press: ShellyButtonPress) {
        if (bluActionInProgress) return
        // Either stored id blocks a new escort, so a running alert event prevents an escort just
        // as a running escort does.
        if (store.activeEscortId != null || store.activeEventId != null) {
            publishBluAction("Une protection est deja active", action = "ESCORT_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Protection déjà active",
                text = "Terminez la protection en cours avant de lancer une escorte."
            )
            return
        }

        // If several favorites share the same id, the first parsed match is used.
        val favorite = parseEscortFavorites(store.escortFavoriteAddresses)
            .firstOrNull { it.id == favoriteId }
        if (favorite == null) {
            // The press label is lowercased inside the sentence, so DOUBLE_PRESS reads "double
            // appui" there.
            updateNotification("${pressLabel(press)} ignore: aucune escorte favorite")
            publishBluAction(
                "Aucune escorte favorite selectionnee pour ${pressLabel(press).lowercase()}",
                action = "ESCORT_FAVORITE_MISSING"
            )
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Escorte non lancée",
                text = "Aucune destination favorite n'est configurée pour cet appui."
            )
            return
        }
        // This failure only goes to the bus, with no notification or lock-screen alert. The flag
        // has not been set yet, so it needs no reset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            publishBluAction("Position GPS indisponible pour lancer l'escorte", action = "ESCORT_GPS_MISSING")
            return
        }

        // The flag is set before the launch so that presses arriving while the fix is awaited are
        // ignored. Only the finally block clears it.
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: activation escorte")
        scope.launch {
            try {
                // A null fix ends the coroutine with just a bus message; finally still clears the
                // flag.
                val fix = getCriticalLocation().collectHighAccuracyFix()
                if (fix == null) {
                    publishBluAction("Position GPS indisponible pour lancer l'escorte", action = "ESCORT_GPS_MISSING")
                    return@launch
                }
                val result = ProtectionWorkflow(store).startEscort(
                    kind = "FAVORITE",
                    label = favorite.label,
                    destination = favorite.address.takeIf { it.isNotBlank() },
                    destinationLat = favorite.latitude,
                    destinationLng = favorite.longitude,
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    accuracy = fix.accuracy,
                    gpsReliability = fix.reliability().name,
                    batteryLevel = batteryLevel(),
                    networkType = networkType(),
                    localHour = currentLocalHour()
                )
                vibrate(longArrayOf(0, 220, 160, 220))
                // Polling is keyed by the session id that startEscort returned, and runs only
                // after startEscort has returned without throwing.
                startEscortPolling(result.escortSessionId)
                updateNotification("Escorte favorite active: ${favorite.label}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Escorte activée",
                    text = "Retour sécurisé vers ${favorite.label}."
                )
                publishBluAction("Escorte favorite active: ${favorite.label}", action = "ESCORT_STARTED")
            } catch (exc: Exception) {
                updateNotification("Echec escorte Bluetooth: ${exc.message}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Échec escorte",
                    text = exc.message ?: "L'escorte n'a pas pu être lancée."
                )
                publishBluAction("Echec escorte Bluetooth: ${exc.message}", action = "ESCORT_FAILED")
            } finally {
                // Runs on success, on the early return and on failure, so a later press can always
                // start a new attempt.
                bluActionInProgress = false
            }
        }
    }

    /**
     * Uses the same guard order as the favorite path but needs no favorite lookup; press only
     * labels the success message.
     */
    private fun startVigilanceEscortFromBlu(press: ShellyButtonPress) {
        if (bluActionInProgress) return
        if (store.activeEscortId != null || store.activeEventId != null) {
            publishBluAction("Une protection est deja active", action = "ESCORT_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Protection deja active",
                text = "Terminez la protection en cours avant de lancer une vigilance."
            )
            return
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            publishBluAction("Position GPS indisponible pour lancer la vigilance", action = "ESCORT_GPS_MISSING")
            return
        }

        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: activation vigilance")
        scope.launch {
            try {
                val fix = getCriticalLocation().collectHighAccuracyFix()
                if (fix == null) {
                    publishBluAction("Position GPS indisponible pour lancer la vigilance", action = "ESCORT_GPS_MISSING")
                    return@launch
                }
                // Without a destination, the current position stands in for it.
                val result = ProtectionWorkflow(store).startEscort(
                    kind = "VIGILANCE",
                    label = "Vigilance 30 min",
                    destination = null,
                    destinationLat = fix.latitude,
                    destinationLng = fix.longitude,
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    accuracy = fix.accuracy,
                    gpsReliability = fix.reliability().name,
                    batteryLevel = batteryLevel(),
                    networkType = networkType(),
                    localHour = currentLocalHour(),
                    durationMinutes = 30,
                    attempt = 0
                )
                vibrate(longArrayOf(0, 220, 160, 220))
                startEscortPolling(result.escortSessionId)
                updateNotification("Vigilance Bluetooth active: 30 min")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Vigilance activee",
                    text = "Surveillance sans destination active pendant 30 min."
                )
                // Unlike the favorite path, the success message names the press that triggered it,
                // for example "appui long".
                publishBluAction("Vigilance 30 min active par ${pressLabel(press).lowercase()}", action = "ESCORT_STARTED")
            } catch (exc: Exception) {
                updateNotification("Echec vigilance Bluetooth: ${exc.message}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Echec vigilance",
                    text = exc.message ?: "La vigilance n'a pas pu etre lancee."
                )
                publishBluAction("Echec vigilance Bluetooth: ${exc.message}", action = "ESCORT_FAILED")
            } finally {
                bluActionInProgress = false
            }
        }
    }

    /**
     * The store's last-detected time and battery are read at publish time, so each message carries
     * the button status current at that moment.
     */
    private fun publishBluAction(message: String, action: String) {
        MobileInteractionBus.publishBluButton(
            BluButtonUpdate(
                lastDetectedAt = store.bluButtonLastDetectedAt,
                battery = store.bluButtonBattery,
                message = message,
                action = action
            )
        )
    }

    /**
     * As an expression over the enum, this when must cover every press value; adding a new
     * ShellyButtonPress constant will not compile until a label is added here.
     */
    private fun pressLabel(press: ShellyButtonPress): String =
        when (press) {
            ShellyButtonPress.SINGLE_PRESS -> "Appui simple"
            ShellyButtonPress.DOUBLE_PRESS -> "Double appui"
            ShellyButtonPress.TRIPLE_PRESS -> "Triple appui"
            ShellyButtonPress.LONG_PRESS -> "Appui long"
        }

}
