/*
 * Sends an escort heartbeat through the mobile SIA sender, using the caller's count as the
 * sequence number.
 */
package fr.quatania.sos

import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender

/**
 * With no location fix, latitude and longitude are both passed as null.
 */
internal suspend fun sendEscortHeartbeatSia(
  config: MobileSiaConfig,
  count: Int,
  fix: CriticalLocationFix?
): MobileSiaSendResult = MobileSiaSender.sendEscortHeartbeat(
  config = config,
  sequence = count,
  latitude = fix?.latitude,
  longitude = fix?.longitude
)
