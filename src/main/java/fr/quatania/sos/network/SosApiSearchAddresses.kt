/*
 * Queries a public geocoding endpoint for at most five French-language address suggestions,
 * optionally biased toward a position. Each usable result becomes a labelled coordinate pair, and
 * a non-success HTTP status yields an empty list.
 */
package fr.quatania.sos.network

import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@Throws(java.io.IOException::class, org.json.JSONException::class)
internal suspend fun SosApi.searchAddresses(
    query: String,
    latitude: Double?,
    longitude: Double?,
): List<AddressSuggestion> {
    val encoded = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())
    // Bias is added only when both coordinates are present; one alone is ignored.
    val proximity = if (latitude != null && longitude != null) {
        // Favorise les résultats proches de la position actuelle.
        "&lat=$latitude&lon=$longitude"
    } else {
        ""
    }
    val request = Request.Builder()
        .url("https://photon.komoot.io/api/?q=$encoded&lang=fr&limit=5$proximity")
        .header("User-Agent", "SampleApp-Android/0.3.3")
        .get()
        .build()
    // The early returns inside use leave the whole function, and use still closes the response.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            return emptyList()
        }
        // A successful reply with an empty or non-JSON body makes JSONObject throw JSONException.
        val body = response.body?.string().orEmpty()
        val features = JSONObject(body).optJSONArray("features") ?: return emptyList()
        (0 until features.length()).mapNotNull { index ->
            val feature = features.optJSONObject(index) ?: return@mapNotNull null
            val geometry = feature.optJSONObject("geometry") ?: return@mapNotNull null
            val point = geometry.optJSONArray("coordinates") ?: return@mapNotNull null
            val properties = feature.optJSONObject("properties") ?: JSONObject()
            // Blank parts and duplicates are dropped. For example, name Mairie, housenumber 3,
            // street Rue Haute, postcode 59000, an empty city and locality Lille give "Mairie, 3
            // Rue Haute, 59000, Lille". An all-blank label skips the feature.
            val label = listOf(
                properties.optString("name"),
                listOf(properties.optString("housenumber"), properties.optString("street"))
                    .filter { it.isNotBlank() }
                    .joinToString(" "),
                properties.optString("postcode"),
                properties.optString("city").ifBlank { properties.optString("locality") },
            )
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")
                .takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // Coordinates are read in longitude, latitude order, so latitude is index 1. Missing
            // or non-numeric entries give NaN, which the final filter removes.
            AddressSuggestion(
                label = label,
                latitude = point.optDouble(1),
                longitude = point.optDouble(0),
            )
        }.filter { it.latitude.isFinite() && it.longitude.isFinite() }
    }
}
