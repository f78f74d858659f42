/*
 * Sends an SOS directly over SIA DC-09 when the service is in degraded mode, either after a delay
 * tied to one event or immediately. The delayed path refreshes the device config, waits, then
 * rechecks that the event is still unsent and still needs a fallback before sending. Both paths
 * pass the best available location to MobileSiaSender and record the result in SecureDeviceStore,
 * app history, the notification and MobileInteractionBus. They share the lateinit store, which
 * must be assigned before either is called, and at most one delayed fallback is pending at a time.
 */
package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {

    companion object

    /**
     * SupervisorJob keeps a failed child job from cancelling the scope's other coroutines, and
     * Main means the steps run on the main thread between suspensions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var store: SecureDeviceStore
    /**
     * Holds the single pending delayed fallback, so a new schedule can cancel the old one.
     */
    private var mobileSiaFallbackJob: Job? = null

    private fun scheduleMobileSiaFallback(eventId: String?, reason: String) {
        // Null or blank IDs are ignored, and an event already marked as sent is never scheduled
        // again.
        if (eventId.isNullOrBlank() || store.mobileSiaFallbackSentForEventId == eventId) return
        // A second call, even for a different event, replaces the pending one, so only the latest
        // scheduled event can fire.
        mobileSiaFallbackJob?.cancel()
        mobileSiaFallbackJob = scope.launch {
            // The refresh runs before parsing, so the delay and enabled flag below come from
            // whatever the refresh leaves in the store.
            refreshMobileDeviceConfigForService()
            val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
            // With no parsable config the wait is 5_000 ms, after which the unavailable message is
            // published.
            val delayMs = config?.fallbackDelayMs ?: 5_000L
            delay(delayMs)
            // Checked again after the wait, because another run may have marked this event as sent
            // in the meantime.
            if (store.mobileSiaFallbackSentForEventId == eventId) return@launch
            if (!mobileSiaFallbackStillNeeded(eventId)) return@launch
            if (config == null || !config.enabled) {
                val reasonText = config?.disabledReason ?: "configuration absente"
                MobileInteractionBus.publishSiaFallback(
                    relayAvailable = true,
                    message = "Mode dégradé : secours direct SIA DC-09 indisponible ($reasonText)."
                )
                return@launch
            }
            // Uses a recent fix, else the last known one; if both are null, null coordinates go to
            // the sender.
            val fix = getCriticalLocation().peekRecentFix() ?: getCriticalLocation().loadRecentLastKnown()
            MobileInteractionBus.publishSiaFallback(
                relayAvailable = true,
                message = "Mode dégradé : centre SafeReturn injoignable, envoi direct du SOS en SIA DC-09."
            )
            // Only the send and its follow-up are guarded; earlier failures and cancellation propagate.
            runCatching {
                val result = MobileSiaSender.sendSosFallback(
                    config = config,
                    sequence = store.nextMobileSiaSequence(),
                    latitude = fix?.latitude,
                    longitude = fix?.longitude
                )
                // Set whether or not the result is acknowledged, so an unacknowledged send is not
                // retried for this event.
                store.mobileSiaFallbackSentForEventId = eventId
                store.mobileSiaLastResultJson = result.toJson().toString()
                val title = if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec"
                appendAppHistory(store, "SIA_MOBILE", title, "$reason - ${result.endpoint ?: "receiver"} - ${result.status}")
                if (result.acknowledged) updateNotification("Secours SIA mobile acquitte") else updateNotification("Secours SIA mobile non acquitte")
                MobileInteractionBus.publishSiaFallback(
                    relayAvailable = true,
                    message = if (result.acknowledged) {
                        "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
                    } else {
                        "Mode dégradé : SOS direct SIA DC-09 non acquitté (${result.error ?: result.status})."
                    }
                )
                // Still inside runCatching, so a failure here is recorded as "impossible" even
                // though the send already happened.
                reportMobileSiaFallback(eventId, reason, result)
            }.onFailure { e ->
                appendAppHistory(store, "SIA_MOBILE", "Secours SIA mobile impossible", e.message ?: "Erreur sender SIA")
                MobileInteractionBus.publishSiaFallback(
                    relayAvailable = true,
                    message = "Mode dégradé : échec du secours direct SIA DC-09 (${e.message ?: "erreur sender"})."
                )
            }
        }
    }

    /**
     * Unlike the delayed path it has no wait, no per-event marker and no still-needed check, and a
     * fix passed by the caller takes priority.
     */
    private suspend fun sendImmediateMobileSiaFallback(reason: String, initialFix: CriticalLocationFix?) {
        val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config == null || !config.enabled) {
            val reasonText = config?.disabledReason ?: "configuration absente"
            MobileInteractionBus.publishSiaFallback(
                relayAvailable = true,
                message = "Mode dégradé : secours direct SIA DC-09 indisponible ($reasonText)."
            )
            return
        }
        MobileInteractionBus.publishSiaFallback(
            relayAvailable = true,
            message = "Mode dégradé : centre SafeReturn injoignable, envoi direct du SOS en SIA DC-09."
        )
        val fix = initialFix
            ?: getCriticalLocation().peekRecentFix()
            ?: getCriticalLocation().loadRecentLastKnown()
        val result = try {
            MobileSiaSender.sendSosFallback(
                config = config,
                sequence = store.nextMobileSiaSequence(),
                latitude = fix?.latitude,
                longitude = fix?.longitude
            )
        } catch (e: Exception) {
            MobileInteractionBus.publishSiaFallback(
                relayAvailable = true,
                message = "Mode dégradé : échec du secours direct SIA DC-09 (${e.message ?: "erreur sender"})."
            )
            // Rethrown after publishing, so the caller sees the failure and no result, history or
            // notification is written.
            throw e
        }
        store.mobileSiaLastResultJson = result.toJson().toString()
        val title = if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec"
        appendAppHistory(store, "SIA_MOBILE", title, "$reason - ${result.endpoint ?: "receiver"} - ${result.status}")
        updateNotification(if (!result.acknowledged) "Secours SIA mobile non acquitte" else "Secours SIA mobile acquitte")
        MobileInteractionBus.publishSiaFallback(
            relayAvailable = true,
            message = if (result.acknowledged) {
                "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
            } else {
                "Mode dégradé : SOS direct SIA DC-09 non acquitté (${result.error ?: result.status})."
            }
        )
    }

}
