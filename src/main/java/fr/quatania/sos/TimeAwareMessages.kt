/*
 * Builds the French end-of-escort message: the greeting comes from the local hour and the wording
 * from the destination type.
 */
package fr.quatania.sos

import java.time.Instant
import java.time.ZoneId

fun escortCompletionMessage(
    completedAt: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
    destinationType: String? = null,
): String {
    val hour = completedAt.atZone(zoneId).hour
    // The hour is read in zoneId: 17:59 gives "Bonne fin de journée.", and 23:00 or 00:00–04:59
    // falls through to "Bonne nuit."
    val wish =
        when (hour) {
            in 5..11 -> "Bonne journée."
            in 12..17 -> "Bonne fin de journée."
            in 18..22 -> "Bonne soirée."
            else -> "Bonne nuit."
        }
    // Matching ignores case. A null destinationType never matches, so it gets the arrival message.
    return if (destinationType.equals("VIGILANCE", ignoreCase = true)) {
        "Votre session Vigilance est terminee. Vous etes en securite. $wish"
    } else {
        "Vous êtes arrivé à destination sans problème. $wish"
    }
}
