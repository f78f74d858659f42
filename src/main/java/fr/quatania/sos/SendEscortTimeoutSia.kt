/*
 * Sends an escort timeout through the mobile SIA sender, with the count as the sequence number.
 */
package fr.quatania.sos

import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender

/**
 * A null fix sends the timeout without coordinates, since both latitude and longitude become null.
 */
internal suspend fun sendEscortTimeoutSia(
  config: MobileSiaConfig,
  count: Int,
  fix: CriticalLocationFix?
): MobileSiaSendResult = MobileSiaSender.sendEscortTimeout(
  config = config,
  sequence = count,
  latitude = fix?.latitude,
  longitude = fix?.longitude
)
