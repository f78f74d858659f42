// Stand-in for MapLibre Native's Android entry point (the map renderer's native code cannot load here).
package org.maplibre.android

import android.content.Context

/** The library's process-wide instance; it only keeps the application context. */
class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre =
            instance ?: synchronized(this) { instance ?: MapLibre(context.applicationContext).also { instance = it } }
    }
}
