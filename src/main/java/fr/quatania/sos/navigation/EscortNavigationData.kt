/*
 * Parses an escort JSON payload into a route and a filtered list of map zones, then renders both
 * as GeoJSON strings. parse reads at most 300 zones and turns a zone with no geometry into a
 * 49-point circle polygon. It drops zones whose kind, type, size or coordinates fail the checks.
 * One point budget, shared by all zones, caps the total positions accepted, and
 * validateCoordinates walks each nested array recursively to report its cost. The lazy mapOverlays
 * is forced at the end of parse.
 */
package fr.quatania.sos.navigation

import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

data class EscortNavigationData(
    val eventId: String,
    val route: List<NavPoint>,
    val zones: List<NavZone>,
    val routeProfile: String?,
    val zonesTruncated: Boolean = false,
) {
    companion object {
        fun parse(json: JSONObject): EscortNavigationData {
            val escort = json.optJSONObject("escort")
            val routeJson = escort?.optJSONObject("route")
            // A literal "null" string counts as absent, so decodePolyline6 then receives null.
            val encodedRoute = escort?.optString("route_polyline")?.takeUnless { it == "null" }
            val zonesJson = json.optJSONArray("zones")
            // Total number of coordinates allowed across all zones
            var pointBudget = 60_000
            // Only the first 300 entries are read; later ones are ignored even when earlier ones
            // were dropped.
            val validZones = (0 until minOf(zonesJson?.length() ?: 0, 300))
                .mapNotNull { index ->
                    val zone = zonesJson?.optJSONObject(index) ?: return@mapNotNull null
                    val kind = zone.optString("kind")
                    // Kinds outside these three are dropped; "safe" and "aid" later land in the
                    // same overlay.
                    if (kind !in setOf("safe", "aid", "vigilance")) return@mapNotNull null
                    val geometry = zone.optJSONObject("geometry")
                        ?: run {
                            // No geometry given: approximate the circle around lat/lng as a closed polygon
                            val center = NavPoint(zone.optDouble("lat"), zone.optDouble("lng"))
                            val radius = zone.optDouble("radius_meters")
                            if (!center.valid() || radius.isInfinite() || radius.isNaN() ||
                                radius !in 1.0..50_000.0
                            ) return@mapNotNull null
                            val coordinates = JSONArray()
                            // Index 48 gives angle 2π, the same position as index 0, so the ring
                            // closes. Positions are stored as [lng, lat] in GeoJSON order. The
                            // longitude offset is divided by cos(lat): at lat 60 the same distance
                            // spans twice as many degrees of longitude.
                            repeat(49) { index ->
                                val angle = index * 2 * Math.PI / 48
                                val angularRadius = radius / EARTH_RADIUS_METERS
                                val latitude = center.lat + Math.toDegrees(cos(angle) * angularRadius)
                                val longitude = center.lng +
                                    Math.toDegrees(angularRadius * sin(angle) / cos(Math.toRadians(center.lat)))
                                coordinates.put(JSONArray().put(longitude).put(latitude))
                            }
                            JSONObject()
                                .put("type", "Polygon")
                                .put("coordinates", JSONArray().put(coordinates))
                        }
                    val geometryJson = geometry.toString()
                    // Size and type are checked on the serialized string, which is also what
                    // NavZone stores.
                    if (geometryJson.length > 1_500_000 ||
                        geometry.optString("type") !in setOf("Polygon", "MultiPolygon")
                    ) return@mapNotNull null
                    // Cost is deducted only for accepted zones. Example: after a 49-point circle,
                    // 59,951 points remain; once the budget reaches 0, every later zone fails
                    // validateCoordinates.
                    val geometryCost = validateCoordinates(geometry.optJSONArray("coordinates"), pointBudget)
                        ?: return@mapNotNull null
                    pointBudget -= geometryCost
                    NavZone(
                        id = zone.optString("id").take(80),
                        kind = kind,
                        label = zone.optString("label").take(160),
                        geometry = geometryJson,
                    )
                }
            // getString throws if event_id is missing, so parse fails instead of returning partial
            // data. The trailing also builds the overlays during parse instead of on first access.
            return EscortNavigationData(
                eventId = json.getString("event_id"),
                route = decodePolyline6(encodedRoute),
                zones = validZones,
                routeProfile = routeJson?.optString("route_profile"),
                zonesTruncated = json.optBoolean("zones_truncated"),
            ).also { it.mapOverlays }
        }

        // Returns the number of valid positions in the nested coordinate array, or null if invalid or over budget
        private fun validateCoordinates(
            coordinates: JSONArray?,
            pointBudget: Int,
            depth: Int = 0,
        ): Int? {
            // A depth limit of 4 admits Polygon positions at depth 2 and MultiPolygon positions at
            // depth 3; empty arrays and an exhausted budget are rejected.
            if (coordinates == null || coordinates.length() == 0 || depth > 4 || pointBudget < 1) return null
            // A first element that is not an array marks a position [lng, lat], which costs 1
            // point.
            if (coordinates.optJSONArray(0) == null) {
                return if (coordinates.length() >= 2 &&
                    NavPoint(coordinates.optDouble(1), coordinates.optDouble(0)).valid()
                ) 1 else null
            }
            var consumed = 0
            for (index in 0 until coordinates.length()) {
                val branchCost = validateCoordinates(
                    coordinates.optJSONArray(index),
                    pointBudget - consumed,
                    depth + 1,
                ) ?: return null
                consumed += branchCost
                // Fails as soon as the running total passes the budget, without walking the
                // remaining branches.
                if (consumed > pointBudget) return null
            }
            return consumed
        }
    }

    /**
     * The stored geometry strings are parsed back into JSONObjects; any zone not of kind vigilance
     * goes to the safe collection.
     */
    internal val mapOverlays: NavMapOverlays by lazy {
        val routeFeature = JSONObject().put("type", "LineString").put(
            "coordinates",
            JSONArray().also { coordinates ->
                route.forEach { coordinates.put(JSONArray().put(it.lng).put(it.lat)) }
            },
        ).let {
            JSONObject().put("type", "Feature").put("geometry", it).put("properties", JSONObject())
        }
        val safeFeatures = JSONArray()
        val vigilanceFeatures = JSONArray()
        zones.forEach { zone ->
            JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject(zone.geometry))
                .put("properties", JSONObject().put("label", zone.label).put("kind", zone.kind))
                .also { if (zone.kind == "vigilance") vigilanceFeatures.put(it) else safeFeatures.put(it) }
        }
        fun collection(features: JSONArray) =
            JSONObject().put("type", "FeatureCollection").put("features", features).toString()
        // A route with fewer than two points yields an empty FeatureCollection instead of a
        // LineString.
        NavMapOverlays(
            route = if (route.size < 2) collection(JSONArray()) else routeFeature.toString(),
            safe = collection(safeFeatures),
            vigilance = collection(vigilanceFeatures),
        )
    }
}
