/*
 * After a reconnect, reloads the server's active escort and replays its risk state, but only when
 * it still matches the escort being polled.
 */
package fr.quatania.sos

import fr.quatania.sos.network.EscortHeartbeatResult
import fr.quatania.sos.network.SosApi

internal suspend fun SosForegroundService.reconnectEscortIfActive(escortId: String, api: SosApi, token: String) {
    val active = runCatching { api.fetchActiveEscort(token) }.getOrNull()
    // These checks run after the suspended fetch, so an escort that stopped or changed in the
    // meantime is ignored.
    if (!escortPolling || store.activeEscortId != escortId || active == null || active.escortSessionId != escortId) {
      return
    }
    // Wraps the fetched session as an ok heartbeat so the normal risk path handles it, tagged as
    // coming from reconnect.
    applyEscortRisk(
      result = EscortHeartbeatResult(
        status = "ok",
        sessionStatus = active.status,
        escortSessionId = escortId,
        transportMode = active.transportMode,
        riskScore = active.riskScore,
        riskLevel = active.riskLevel,
        checkInRequired = active.checkInRequired,
        checkInRequestedAt = active.checkInRequestedAt,
        checkInRespondedAt = active.checkInRespondedAt
      ),
      source = "reconnect"
    )
  }
