package fr.quatania.sos

import fr.quatania.sos.network.SosApi

private suspend fun SosForegroundService.respondToEscortCheckIn(apiBaseUrl: String, token: String, escortId: String, needsHelp: Boolean) {
  // Both paths clear checkInResponseInProgress so another response can be attempted.
  runCatching {
    SosApi(apiBaseUrl).respondEscortCheckIn(token, escortId, needsHelp)
  }.onSuccess { result ->
    checkInResponseInProgress = false
    handleEscortHeartbeatSuccess(result)
    if (needsHelp) {
      // Live and siren start only when an active event exists; the notification updates either
      // way.
      store.activeEventId?.let { eventId ->
        startLive(eventId)
        startSosDeterrenceAudio(eventId, SosSirenSource.SAFE_CHECK)
      }
      updateNotification("Demande d'aide transmise - live actif")
    } else {
      updateNotification("Confirmation transmise - escorte active")
    }
  }.onFailure {
    // Resetting checkInNotificationShown lets the urgent check-in prompt reappear after a failed
    // response.
    checkInResponseInProgress = false
    checkInNotificationShown = false
    showCheckInNotification(urgent = true)
  }
}
