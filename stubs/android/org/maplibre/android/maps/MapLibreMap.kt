// Stand-in for MapLibre's MapLibreMap (the map renderer's native code cannot load here): it keeps its style and
// camera, projects points with Web Mercator and calls its listeners on the main looper.
package org.maplibre.android.maps

import android.graphics.PointF
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * These flags are only stored here; nothing is drawn or blocked when they change.
 */
class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isCompassEnabled = true
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true
}

class MapLibreMap internal constructor(private val view: MapView, initialCamera: CameraPosition) {
    val uiSettings = UiSettings()
    var cameraPosition: CameraPosition = initialCamera
        private set
    var style: Style? = null
        private set
    val padding = IntArray(4)
    val projection = Projection()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners += listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    /** Reads the style JSON (an `asset://` path or inline JSON), then hands the style on when it is loaded. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val uri = builder.uri.orEmpty()
        val loaded = runCatching {
            val text = if (uri.startsWith("asset://")) {
                view.context.assets.open(uri.removePrefix("asset://")).bufferedReader().use { it.readText() }
            } else {
                uri
            }
            Style(uri, JSONObject(text))
        }
        view.mainHandler.post {
            loaded.onSuccess { next ->
                style = next
                callback.onStyleLoaded(next)
                view.rendered()
            }.onFailure { view.styleFailed("Style $uri unavailable: ${it.message}") }
        }
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom
    }

    fun moveCamera(update: CameraUpdate) = move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, 0L)

    fun easeCamera(update: CameraUpdate, durationMs: Int, easingInterpolator: Boolean) =
        move(update, OnCameraMoveStartedListener.REASON_API_ANIMATION, durationMs.toLong())

    /** The camera takes its new position at once; the idle callback follows after the animation's time. */
    private fun move(update: CameraUpdate, reason: Int, durationMs: Long) {
        // MapLibre animates eased moves frame by frame and calls the move listeners on each frame.
        // Here the camera jumps at once, the move listeners hear a single call and the easing flag
        // is ignored.
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(reason) }
        cameraPosition = update.position
        moveListeners.toList().forEach { it.onCameraMove() }
        view.mainHandler.postDelayed({ idleListeners.toList().forEach { it.onCameraIdle() } }, durationMs)
    }

    /** A user's drag of (dx, dy) pixels: the map follows the finger, and the listeners hear a gesture. */
    internal fun pan(dx: Float, dy: Float) {
        val camera = cameraPosition
        val target = camera.target ?: return
        val scale = 512.0 * 2.0.pow(camera.zoom)
        val angle = camera.bearing * PI / 180.0
        val x = projection.mercatorX(target.longitude) - (dx * cos(angle) - dy * sin(angle)) / scale
        val y = projection.mercatorY(target.latitude) - (dx * sin(angle) + dy * cos(angle)) / scale
        val latitude = atan(sinh(PI * (1.0 - 2.0 * y))) * 180.0 / PI
        move(CameraUpdate(camera.copy(target = LatLng(latitude, x * 360.0 - 180.0))), OnCameraMoveStartedListener.REASON_API_GESTURE, 0L)
    }

    /** Web Mercator on 512-pixel tiles around the padded centre of the view, turned by the camera's bearing. */
    inner class Projection {
        fun toScreenLocation(point: LatLng): PointF {
            val camera = cameraPosition
            val target = camera.target ?: return PointF(view.width / 2f, view.height / 2f)
            val scale = 512.0 * 2.0.pow(camera.zoom)
            val dx = (mercatorX(point.longitude) - mercatorX(target.longitude)) * scale
            val dy = (mercatorY(point.latitude) - mercatorY(target.latitude)) * scale
            val angle = -camera.bearing * PI / 180.0
            val centreX = padding[0] + (view.width - padding[0] - padding[2]) / 2.0
            val centreY = padding[1] + (view.height - padding[1] - padding[3]) / 2.0
            return PointF(
                (centreX + dx * cos(angle) - dy * sin(angle)).toFloat(),
                (centreY + dx * sin(angle) + dy * cos(angle)).toFloat(),
            )
        }

        internal fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

        internal fun mercatorY(latitude: Double): Double {
            val radians = latitude * PI / 180.0
            return (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
        }
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}
