// Stand-in for MapLibre's camera classes (the map renderer is replaced by a plain stand-in here).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng?, val zoom: Double, val bearing: Double, val tilt: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var bearing = 0.0
        private var tilt = 0.0
        fun target(value: LatLng) = apply { target = value }
        fun zoom(value: Double) = apply { zoom = value }
        fun bearing(value: Double) = apply { bearing = value }
        fun tilt(value: Double) = apply { tilt = value }
        fun build() = CameraPosition(target, zoom, bearing, tilt)
    }

    companion object {
        val DEFAULT = CameraPosition(null, 0.0, 0.0, 0.0)
    }
}

/** A move of the camera: here always to a full position. */
class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
