// Stand-in for MapLibre's style layers and their properties (the map renderer is replaced by a plain stand-in here).
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

/** A layer of the style: its id, its source and the properties set on it. */
open class Layer(val id: String, val sourceId: String?) {
    val properties = linkedMapOf<String, Any?>()

    /**
     * Values are only kept in this map under their style names. In MapLibre the call sets them on
     * the renderer's layer, and each layer class has its own withProperties that returns that
     * class, where this one returns Layer.
     */
    fun withProperties(vararg values: PropertyValue<*>): Layer = apply { values.forEach { properties[it.name] = it.value } }
}

class BackgroundLayer(id: String) : Layer(id, null)
class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

/** Builds the properties under the style specification's names. */
object PropertyFactory {
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun textField(value: String) = PropertyValue("text-field", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
}
