/*
 * Keeps the app's action history as one JSON array string in the secure store, newest first and
 * capped at 100 entries. Reading parses that string leniently into entries. Appending rereads the
 * whole list, adds one entry with a random UUID, re-sorts, trims and writes the entire array back,
 * so every append is a full read and rewrite.
 */
package fr.quatania.sos

import fr.quatania.sos.storage.SecureDeviceStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

private const val MAX_HISTORY_ENTRIES = 100

fun readAppHistory(store: SecureDeviceStore): List<AppHistoryEntry> {
    // Any failure while parsing the stored string gives an empty history instead of an exception.
    val root = runCatching { JSONArray(store.appHistoryJson) }.getOrDefault(JSONArray())
    // After building, entries are sorted newest first by createdAt. The sort is stable, so equal
    // timestamps keep their stored order.
    return buildList {
        for (index in 0 until root.length()) {
            // Array elements that are not JSON objects are skipped.
            val item = root.optJSONObject(index) ?: continue
            add(
                AppHistoryEntry(
                    id = item.optString("id"),
                    type = item.optString("type", "INFO"),
                    title = item.optString("title", "Action"),
                    detail = item.optString("detail"),
                    createdAt = item.optLong("created_at"),
                    session = item.optJSONObject("session")?.let { sessionJson ->
                        val sessionId = sessionJson.optString("id")
                        val kind = HistorySessionKind.entries.firstOrNull {
                            it.name == sessionJson.optString("kind")
                        }
                        val stage = HistorySessionStage.entries.firstOrNull {
                            it.name == sessionJson.optString("stage")
                        }
                        // A session reference with a blank id, or with a kind or stage that
                        // matches no enum name exactly, is dropped, but the entry itself is kept.
                        if (sessionId.isBlank() || kind == null || stage == null) {
                            null
                        } else {
                            HistorySessionRef(
                                id = sessionId,
                                kind = kind,
                                stage = stage,
                                destination = sessionJson.optString("destination").ifBlank { null },
                            )
                        }
                    },
                ),
            )
        }
    }.sortedByDescending { it.createdAt }
}

/**
 * Appends share one lock, so two concurrent appends cannot both read the same list and lose an
 * entry.
 */
@Synchronized
fun appendAppHistory(
    store: SecureDeviceStore,
    type: String,
    title: String,
    detail: String = "",
    session: HistorySessionRef? = null,
    createdAt: Long = System.currentTimeMillis(),
) {
    val current = readAppHistory(store).toMutableList()
    // The new entry is placed first but sorted again below, because a caller may pass an older
    // createdAt.
    current.add(
        0,
        AppHistoryEntry(
            id = UUID.randomUUID().toString(),
            type = type,
            title = title,
            detail = detail,
            createdAt = createdAt,
            session = session,
        ),
    )
    val json = JSONArray()
    // Example: 100 stored entries plus 1 new one gives 101, and the oldest is dropped. A new entry
    // older than all 100 stored ones is dropped at once.
    current.sortedByDescending { it.createdAt }.take(MAX_HISTORY_ENTRIES).forEach { entry ->
        val entryJson = JSONObject()
            .put("id", entry.id)
            .put("type", entry.type)
            .put("title", entry.title)
            .put("detail", entry.detail)
            .put("created_at", entry.createdAt)
        // Entries without a session omit the key. A null destination is left out by org.json's put
        // and reads back as null through ifBlank.
        entry.session?.let { session ->
            entryJson.put(
                "session",
                JSONObject()
                    .put("id", session.id)
                    .put("kind", session.kind.name)
                    .put("stage", session.stage.name)
                    .put("destination", session.destination),
            )
        }
        json.put(entryJson)
    }
    store.appHistoryJson = json.toString()
}

/**
 * The form the external alarm paths call: [type] is the entry's type (SAFEE_CASE, WKF300...),
 * [summary] its title and [payload] its detail.
 */
fun appendAppHistory(store: SecureDeviceStore, type: String, summary: String, payload: String) =
    appendAppHistory(store, type = type, title = summary, detail = payload)
