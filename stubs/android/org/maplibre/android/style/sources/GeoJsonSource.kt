// Stand-in for MapLibre's style sources (the map renderer is replaced by a plain stand-in here).
package org.maplibre.android.style.sources

import org.json.JSONObject

open class Source(val id: String)

/** Keeps its GeoJSON text, checked to be JSON, as the renderer would read it. */
class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var geoJson: String = JSONObject(geoJson).toString()
        private set

    fun setGeoJson(json: String) {
        geoJson = JSONObject(json).toString()
    }
}
