/*
 * Sends SOS and escort-start requests to the server with the credentials held in
 * SecureDeviceStore. It then writes the returned session state back into that store and appends an
 * app history entry. Both calls need an activated phone and a stored API base URL, device id and
 * mobile token. A missing value throws through require or requireNotNull before the request is
 * sent. Each call first clears any pending safety confirmation. History writes run inside
 * runCatching, so a failure there never prevents the result from being returned.
 */
package fr.quatania.sos

import fr.quatania.sos.network.EscortResult
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.SosResult
import fr.quatania.sos.network.startEscortRequest
import fr.quatania.sos.network.triggerSosRequest
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant

class ProtectionWorkflow(
    private val store: SecureDeviceStore,
) {
    suspend fun triggerSos(
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        gpsReliability: String?,
        battery: Int?,
        source: String? = null,
    ): SosResult {
        require(store.isActivated) { "Telephone non active" }
        store.pendingSafetyConfirmationType = null
        // A failure thrown by the request propagates, leaving activeEventId unchanged while the
        // pending confirmation is already cleared.
        val result = SosApi(requireNotNull(store.apiBaseUrl)).triggerSosRequest(
            deviceId = requireNotNull(store.deviceId),
            accuracy = accuracy,
            gpsReliability = gpsReliability,
            battery = battery,
            source = source,
            latitude = latitude,
            longitude = longitude,
            token = requireNotNull(store.mobileToken),
        )
        // The returned event id becomes the active event, replacing any earlier one.
        store.activeEventId = result.eventId
        runCatching {
            appendAppHistory(
                store,
                "SOS",
                "SOS transmis",
                "Le centre de protection a été alerté.",
                HistorySessionRef.sos(result.eventId, HistorySessionStage.SENT),
            )
        }
        return result
    }

    suspend fun startEscort(
        destinationType: String?,
        destinationLabel: String?,
        destinationAddress: String?,
        destinationLat: Double,
        destinationLng: Double,
        startLat: Double,
        startLng: Double,
        accuracy: Float?,
        gpsReliability: String?,
        battery: Int?,
        networkType: String? = "INCONNU",
        localHour: Int,
        estimatedDurationMinutes: Int? = null,
        safetyMarginMinutes: Int = 10,
    ): EscortResult {
        require(store.isActivated) { "Telephone non active" }
        store.pendingSafetyConfirmationType = null
        val result = SosApi(requireNotNull(store.apiBaseUrl)).startEscortRequest(
            requireNotNull(store.deviceId),
            destinationType,
            destinationLabel,
            destinationAddress,
            destinationLat,
            destinationLng,
            startLat,
            startLng,
            accuracy,
            gpsReliability,
            battery,
            networkType,
            localHour,
            estimatedDurationMinutes,
            safetyMarginMinutes,
            requireNotNull(store.mobileToken),
        )
        // The stored escort fields come from the server reply rather than the request arguments;
        // only the address falls back to the argument when the reply has none.
        store.activeEscortId = result.escortSessionId
        store.activeEventId = result.eventId
        store.escortDestinationType = result.destinationType
        store.escortDestinationLabel = result.destinationLabel
        store.escortDestinationAddress = result.destinationAddress ?: destinationAddress
        store.escortDestinationLat = result.destinationLat
        store.escortDestinationLng = result.destinationLng
        store.escortEstimatedArrivalAt = result.estimatedArrivalAt
        store.escortSafetyDeadlineAt = result.safetyDeadlineAt
        store.escortDistanceMeters = result.distanceMeters
        store.escortSafetyMarginMinutes = result.safetyMarginMinutes
        store.escortTransportMode = result.transportMode
        store.escortRiskScore = result.riskScore
        store.escortRiskLevel = result.riskLevel
        // A startedAt string that Instant.parse rejects falls back to the current local clock in
        // epoch milliseconds.
        store.escortStartedAt = runCatching { Instant.parse(result.startedAt).toEpochMilli() }
            .getOrDefault(System.currentTimeMillis())
        // Completion and timeout markers left from a previous escort are reset, so the new session
        // starts without them.
        store.escortCompletionSummaryJson = ""
        MobileInteractionBus.clearEscortCompleted()
        store.escortTimeoutWarningSentFor = null
        store.escortTimeoutLiveStartedFor = null
        // Only the exact server destination type VIGILANCE switches the history title; any other
        // value is recorded as an escort.
        val vigilance = result.destinationType == "VIGILANCE"
        runCatching {
            appendAppHistory(
                store,
                "ESCORT",
                if (vigilance) "Vigilance démarrée" else "Escorte démarrée",
                result.destinationLabel,
                HistorySessionRef.escort(
                    result.escortSessionId,
                    result.destinationType,
                    HistorySessionStage.STARTED,
                    result.destinationLabel,
                ),
                store.escortStartedAt,
            )
        }
        return result
    }
}
