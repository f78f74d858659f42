/*
 * Summarises one journal row from entries that must be non-empty and oldest first, because last()
 * throws on an empty list. It derives the start time, outcome, end time and destination.
 */
package fr.quatania.sos

data class HistoryJournalRow(val kind: HistorySessionKind?, val entries: List<AppHistoryEntry>) {
    val latest: AppHistoryEntry = entries.last()
    val session: HistorySessionRef? = latest.session
    val startedAt: Long? = entries.firstOrNull { it.session?.stage == HistorySessionStage.STARTED || it.session?.stage == HistorySessionStage.SENT }?.createdAt
    val outcome: AppHistoryEntry? = entries.lastOrNull { it.session?.stage in setOf(HistorySessionStage.FINISHED, HistorySessionStage.LOCAL_ARRIVAL, HistorySessionStage.CANCELLED) }
    /**
     * The first LOCAL_ARRIVAL time takes precedence over the outcome's own time, but only once
     * some outcome exists.
     */
    val endedAt: Long? = outcome?.let { entries.firstOrNull { candidate -> candidate.session?.stage == HistorySessionStage.LOCAL_ARRIVAL }?.createdAt ?: it.createdAt }
    val destination: String? = entries.firstNotNullOfOrNull { it.session?.destination?.takeIf(String::isNotBlank) }
}
