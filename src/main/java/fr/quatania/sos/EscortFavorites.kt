/*
 * Converts the saved list of escort favorite addresses to and from a JSON array string. Parsing
 * drops unusable entries and returns an empty list instead of throwing, while encoding writes the
 * same six keys that parsing reads back.
 */
package fr.quatania.sos

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any failure, such as text that is not a JSON array, yields an empty list rather than a partial
 * one.
 */
fun parseEscortFavorites(raw: String): List<EscortFavoriteAddress> = runCatching {
    val array = JSONArray(raw)
    buildList {
        for (index in 0 until array.length()) {
            // Elements that are not objects are skipped, not treated as errors.
            val item = array.optJSONObject(index) ?: continue
            val latitude = item.optDouble("latitude", Double.NaN)
            val longitude = item.optDouble("longitude", Double.NaN)
            val label = item.optString("label").trim()
            // An entry needs finite coordinates and a non-blank label. For example, a missing
            // latitude reads as NaN and drops the entry, while a blank address is kept.
            if (latitude.isInfinite() || latitude.isNaN() || longitude.isInfinite() || longitude.isNaN() || label.isBlank()) continue
            add(
                EscortFavoriteAddress(
                    id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                    label = label,
                    address = item.optString("address").trim(),
                    latitude = latitude,
                    longitude = longitude,
                    pinned = item.optBoolean("pinned"),
                )
            )
        }
    }
}.getOrDefault(emptyList())

fun encodeEscortFavorites(favorites: List<EscortFavoriteAddress>): String {
    val array = JSONArray()
    favorites.forEach { favorite ->
        array.put(
            JSONObject()
                .put("id", favorite.id)
                .put("label", favorite.label)
                .put("address", favorite.address)
                .put("latitude", favorite.latitude)
                .put("longitude", favorite.longitude)
                .put("pinned", favorite.pinned)
        )
    }
    return array.toString()
}
