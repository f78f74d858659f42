// Stand-in for MapLibre's MapView and its options (the map renderer's native code cannot load here): a plain
// View that owns one map and calls the map's callbacks on the main looper.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition

class MapLibreMapOptions private constructor() {
    var camera: CameraPosition? = null
        private set
    var textureMode = false
        private set

    fun camera(value: CameraPosition) = apply { camera = value }
    fun textureMode(value: Boolean) = apply { textureMode = value }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}

class MapView(context: Context, options: MapLibreMapOptions) : FrameLayout(context) {
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this, options.camera ?: CameraPosition.DEFAULT)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val renderListeners = mutableListOf<OnDidFinishRenderingMapListener>()
    var state = "new"
        private set
    private var lastTouch: PointF? = null

    fun onCreate(savedInstanceState: Bundle?) { state = "created" }
    fun onStart() { state = "started" }
    fun onResume() { state = "resumed" }
    fun onPause() { state = "paused" }
    fun onStop() { state = "stopped" }

    fun onDestroy() {
        state = "destroyed"
        mainHandler.removeCallbacksAndMessages(null)
    }

    // A one-finger drag pans the map.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastTouch = PointF(event.x, event.y)
            MotionEvent.ACTION_MOVE -> lastTouch?.let { last ->
                map.pan(event.x - last.x, event.y - last.y)
                lastTouch = PointF(event.x, event.y)
            }
            else -> lastTouch = null
        }
        return true
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { if (state != "destroyed") callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }
    fun addOnDidFinishRenderingMapListener(listener: OnDidFinishRenderingMapListener) { renderListeners += listener }

    internal fun styleFailed(message: String) = failListeners.toList().forEach { it.onDidFailLoadingMap(message) }
    internal fun rendered() = renderListeners.toList().forEach { it.onDidFinishRenderingMap(true) }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishRenderingMapListener {
        fun onDidFinishRenderingMap(fully: Boolean)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
