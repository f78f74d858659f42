/*
 * Sends the help request and retries until the centre returns an event id or the flow leaves
 * REQUEST_SENT; then it stores the id, logs history, persists state and starts polling and
 * streaming.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.SosResult
import fr.quatania.sos.network.requestHelp as requestHelpEvent

import kotlinx.coroutines.delay

suspend fun MainActivity.sendHelpRequest(
  latitude: Double?,
  longitude: Double?,
  accuracy: Float?,
) {
  // Retries every 5 seconds until the centre has acknowledged the request.
  while (helpFlowState == HelpFlowState.REQUEST_SENT && store.helpRequestEventId.isNullOrBlank()) {
    try {
      // A missing base URL, device id or token throws here and is retried like a network failure.
      val api = SosApi(requireNotNull(store.apiBaseUrl))
      val result: SosResult = api.requestHelpEvent(
        requireNotNull(store.deviceId),
        accuracy,
        batteryLevel(),
        latitude,
        longitude,
        requireNotNull(store.mobileToken),
      )
      store.helpRequestEventId = result.eventId
      // Uses the event id as the history session when none was opened earlier.
      val historySessionId = store.helpHistorySessionId ?: result.eventId
      recordHistory(
        "HELP",
        "Demande d’aide transmise",
        "La demande a été reçue par le centre.",
        HistorySessionRef.sos(historySessionId, HistorySessionStage.SENT),
      )
      persistHelpFlow()
      startHelpStatusPolling(result.eventId)
      startLiveStream(result.eventId)
      return
    } catch (e: Exception) {
      helpConnectionRetrying = true
      sessionStatus = "Connexion au centre en cours: ${e.message}"
      delay(5_000)
    }
  }
}
