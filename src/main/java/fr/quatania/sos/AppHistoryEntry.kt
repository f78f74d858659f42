/*
 * One history record. session is null when no session is linked.
 */
package fr.quatania.sos

data class AppHistoryEntry(
    val id: String,
    val type: String,
    val title: String,
    val detail: String,
    val createdAt: Long,
    val session: HistorySessionRef? = null,
)
