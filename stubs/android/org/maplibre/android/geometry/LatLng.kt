// Stand-in for MapLibre's LatLng (the map renderer is replaced by a plain stand-in here).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
