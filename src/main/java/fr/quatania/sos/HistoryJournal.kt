/*
 * Builds the history journal. Entries tagged with a session are grouped by session kind and id,
 * and each group is sorted oldest first. Untagged entries each become a single-entry row, with a
 * kind inferred from type and title. All rows come back newest first, ordered by their latest
 * entry.
 */
package fr.quatania.sos

import java.util.Locale

fun historyJournalRows(entries: List<AppHistoryEntry>): List<HistoryJournalRow> {
    // The key includes the kind, so one session id under two kinds gives two rows.
    val grouped = entries.filter { it.session != null }
        .groupBy { val session = requireNotNull(it.session); session.kind to session.id }
        .map { (key, rows) -> HistoryJournalRow(key.first, rows.sortedBy { it.createdAt }) }
    val legacy = entries.filter { it.session == null }.map { HistoryJournalRow(legacyHistoryKind(it), listOf(it)) }
    return (grouped + legacy).sortedByDescending { it.latest.createdAt }
}

/**
 * Type is matched case-insensitively and title is lowercased with French rules. Order matters: an
 * ERROR titled "sos vigilance" becomes SOS. Unmatched entries get a null kind.
 */
private fun legacyHistoryKind(entry: AppHistoryEntry): HistorySessionKind? {
    val type = entry.type.uppercase()
    val title = entry.title.lowercase(Locale.FRANCE)
    return when {
        type == "SOS" || type == "HELP" -> HistorySessionKind.SOS
        type == "SAFE" && (title.startsWith("securite") || title.startsWith("sécurité")) -> HistorySessionKind.SOS
        type == "ERROR" && title.contains("sos") -> HistorySessionKind.SOS
        type == "ERROR" && title.contains("vigilance") -> HistorySessionKind.VIGILANCE
        type == "ERROR" && listOf("escorte", "retour securise", "retour sécurisé").any { title.contains(it) } -> HistorySessionKind.ESCORT
        type == "ESCORT" || type == "SAFE" || type == "ESCORT_COMPLETED_OK" || type == "ESCORT_COMPLETED_LOCAL" ->
            if (title.contains("vigilance")) HistorySessionKind.VIGILANCE else HistorySessionKind.ESCORT
        else -> null
    }
}
