/*
 * Reports an escort arrival that was detected locally in backup mode to the centre. On success it
 * adds a finished-escort entry to the app history and passes the server response to the usual
 * heartbeat success handling.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.completeEscort

internal suspend fun SosForegroundService.syncLocalEscortArrival(
    baseUrl: String,
    token: String,
    sessionId: String,
) {
    runCatching {
        SosApi(baseUrl).completeEscort(false, "Arrivee detectee localement en mode secours", sessionId, token)
    }.onSuccess { response ->
        appendAppHistory(
            store,
            "ESCORT_COMPLETED_OK",
            "Arriv\u00e9e synchronis\u00e9e",
            "Connexion au centre r\u00e9tablie.",
            HistorySessionRef.escort(
                escortId = sessionId,
                destinationType = store.escortDestinationType,
                stage = HistorySessionStage.FINISHED,
                destinationLabel = store.escortDestinationLabel,
            ),
        )
        // The in-progress flag is cleared on both success and failure, so the sync is never left
        // marked as running.
        localEscortSyncInProgress = false
        // The response is handled only after the history entry has been written.
        handleEscortHeartbeatSuccess(response)
    }.onFailure {
        localEscortSyncInProgress = false
    }
}
