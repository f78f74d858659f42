package fr.quatania.sos

/**
 * Destination is optional and defaults to null, so SOS and destinationless sessions need no value.
 */
data class HistorySessionRef(
    val id: String,
    val kind: HistorySessionKind,
    val stage: HistorySessionStage,
    val destination: String? = null,
) {
    companion object {
        // A "VIGILANCE" destination type (any case) marks a vigilance session; anything else is an escort.
        fun escort(escortId: String, destinationType: String?, stage: HistorySessionStage, destinationLabel: String?): HistorySessionRef =
            HistorySessionRef(escortId, if (destinationType.equals("VIGILANCE", ignoreCase = true)) HistorySessionKind.VIGILANCE else HistorySessionKind.ESCORT, stage, destinationLabel)

        /**
         * A step of a running escort that carries no destination, such as a check-in answer.
         */
        fun escort(escortId: String, sessionStage: HistorySessionStage): HistorySessionRef =
            escort(escortId, null, sessionStage, null)

        /**
         * SOS references never carry a destination; it stays null.
         */
        fun sos(id: String, stage: HistorySessionStage): HistorySessionRef = HistorySessionRef(id, HistorySessionKind.SOS, stage)
    }
}
