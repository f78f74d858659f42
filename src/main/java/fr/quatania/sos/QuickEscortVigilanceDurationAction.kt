/*
 * Starts a vigilance session with no destination. It uses coordinates of 0.0, no address and no
 * safety margin, and sets the chosen minutes as the estimated duration.
 */
package fr.quatania.sos

/** Durée de vigilance : [minutes] est 1 440 pour « jusqu'à arrêt manuel ». */
internal class QuickEscortVigilanceDurationAction(
    private val onStart: (EscortDraft) -> Unit
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        // Only exactly 1440 gets the manual-stop label; for example, 30 yields "Vigilance 30 min".
        onStart(
            EscortDraft(
                destinationType = "VIGILANCE",
                destinationLabel = if (minutes == 1440) "Vigilance jusqu'à arrêt manuel" else "Vigilance $minutes min",
                destinationAddress = null,
                destinationLat = 0.0,
                destinationLng = 0.0,
                safetyMarginMinutes = 0,
                estimatedDurationMinutes = minutes
            )
        )
    }
}
