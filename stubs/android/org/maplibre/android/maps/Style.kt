// Stand-in for MapLibre's Style (the map renderer is replaced by a plain stand-in here).
package org.maplibre.android.maps

import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.json.JSONObject

/** A loaded style: the sources and layers of its JSON, then those the app adds, in drawing order. */
class Style internal constructor(val uri: String, json: JSONObject) {
    private val sources = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    val layers: List<Layer> get() = layerList.toList()

    init {
        // Every source of the style JSON becomes an empty GeoJsonSource here, whatever its type,
        // while MapLibre keeps vector, raster and other sources as their own types.
        json.optJSONObject("sources")?.keys()?.forEach { sources[it] = GeoJsonSource(it, """{"type":"FeatureCollection","features":[]}""") }
        val layers = json.optJSONArray("layers")
        for (index in 0 until (layers?.length() ?: 0)) {
            val layer = layers!!.getJSONObject(index)
            val id = layer.getString("id")
            layerList += when (layer.getString("type")) {
                "background" -> BackgroundLayer(id)
                "symbol" -> SymbolLayer(id, layer.optString("source"))
                else -> Layer(id, layer.optString("source"))
            }
        }
    }

    fun addSource(source: Source) {
        require(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        require(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        val index = layerList.indexOfFirst { it.id == below }
        require(index >= 0) { "No layer $below" }
        require(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layerList.add(index, layer)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(value: String) = apply { uri = value }
    }
}
