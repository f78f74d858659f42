/*
 * Hosts a MapLibre map view that draws an escort route, safe and vigilance zones, a destination
 * marker and a position arrow, and reports basemap state through tileState as "loading", "ready"
 * or "failed". The map loads asynchronously, then the style, and only once a style exists are
 * overlay sources filled and the camera moved, so every update step first returns early while map
 * or style is still null. Callers push each navigation snapshot through render, which stores it
 * and then runs data, marker, arrow and camera updates in that order. setActive drives the map
 * lifecycle and heading sensor, and release must be the last call; the released flag makes every
 * listener and posted task a no-op after it.
 */
package fr.quatania.sos.navigation

import android.animation.ValueAnimator
import org.maplibre.android.camera.CameraPosition
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import fr.quatania.sos.R
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

class EscortMapHost(
    context: Context,
    initialTarget: NavPoint?,
    initialTilted: Boolean,
    private val lightMap: Boolean = false,
    private val tileState: (String) -> Unit
) : FrameLayout(context) {
    private var map: MapLibreMap? = null
    private var mapView: MapView? = null
    private var style: Style? = null
    private var data: EscortNavigationData? = null
    private var previousData: EscortNavigationData? = null
    private var position: NavPoint? = null
    /**
     * Position the arrow is drawn at; it lags position while an animation glides between fixes.
     */
    private var displayedPosition: NavPoint? = null
    private var destination: NavPoint? = null
    private var lastDrawnDestination: NavPoint? = null
    private var progress: NavProgress? = null
    private var running = false
    private var follow = true
    private var threeD = true
    /**
     * Last center value seen by render; starting at -1 means the first render with any other value
     * counts as a recenter request.
     */
    private var recenter = -1
    private var gps = false
    private var cameraInitialized = false
    private var lastCameraPosition: NavPoint? = null
    private var released = false
    private var failed = false
    private var reportedState: String? = null
    private val stateHandler = Handler(Looper.getMainLooper())
    private var smoothedBearing = 0.0
    private var positionAnimation: ValueAnimator? = null
    /**
     * Bearing from the previous heading anchor to the latest fresh fix, used when there is no
     * usable route progress bearing.
     */
    private var travelHeading: Double? = null
    private var lastHeadingPosition: NavPoint? = null
    private var phoneHeading: Double? = null
    /**
     * Sensor readings only redraw the arrow; the camera bearing never uses phoneHeading.
     */
    private val headingSensor = PhoneHeadingSensor(context) { heading ->
        phoneHeading = heading
        if (!released) updateArrow()
    }
    private val dp get() = resources.displayMetrics.density
    private val positionArrow = ImageView(context).apply {
        setImageResource(R.drawable.ic_escort_navigation)
        background = InsetDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x3B419BFF)
                // The stroke is at least one pixel even on low-density screens where dp rounds
                // down to zero.
                setStroke(dp.toInt().coerceAtLeast(1), 0xFFDAEAFF.toInt())
            },
            (4 * dp).toInt()
        )
        contentDescription = "Votre position GPS"
        isClickable = false
        // Hidden until updateArrow has a projected position inside the view.
        visibility = INVISIBLE
    }

    init {
        setBackgroundColor(if (lightMap) 0xFFEBF0F7.toInt() else 0xFF0D1825.toInt())
        try {
            MapLibre.getInstance(context.applicationContext)
            // Texture mode renders the map into a TextureView, which lets it sit under the arrow
            // and label views added to this layout.
            val options = MapLibreMapOptions.createFromAttributes(context).textureMode(true)
            // An initial camera is set only for a valid target, so the first frame is not drawn at
            // the library's default position.
            initialTarget?.takeIf { it.valid() }?.let {
                options.camera(cameraPosition(it, initialTilted, 0.0))
            }
            val view = MapView(context, options)
            mapView = view
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            view.onCreate(null)
            view.addOnDidFailLoadingMapListener {
                if (!released) {
                    failed = true
                    report("failed")
                    Log.w("EscortNavigation", "Basemap unavailable")
                }
            }
            // Only a full render clears failed, so a later successful load undoes an earlier
            // failure.
            view.addOnDidFinishRenderingMapListener { fullyRendered ->
                if (!released && fullyRendered) {
                    failed = false
                    report("ready")
                }
            }
            view.getMapAsync { loadedMap ->
                if (released) return@getMapAsync
                map = loadedMap
                loadedMap.uiSettings.apply {
                    isLogoEnabled = false
                    isAttributionEnabled = false
                    isCompassEnabled = false
                    isTiltGesturesEnabled = false
                    isRotateGesturesEnabled = true
                }
                // Only user gestures stop follow mode; camera moves made by this class do not.
                loadedMap.addOnCameraMoveStartedListener { reason ->
                    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                        follow = false
                    }
                }
                loadedMap.addOnCameraMoveListener { updateArrow() }
                loadedMap.addOnCameraIdleListener { updateArrow() }
                loadStyle()
            }
        } catch (e: RuntimeException) {
            failed = true
            report("failed")
            Log.w("EscortNavigation", "Native map unavailable")
        }

        addView(positionArrow, LayoutParams((46 * dp).toInt(), (46 * dp).toInt()))
        addView(TextView(context).apply {
            text = "© OpenStreetMap · OpenFreeMap · OpenMapTiles"
            textSize = 9f
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xB3101926.toInt())
            setPadding((6 * dp).toInt(), (3 * dp).toInt(), (6 * dp).toInt(), (3 * dp).toInt())
            contentDescription = "Attribution de la carte OpenStreetMap, OpenFreeMap et OpenMapTiles"
            setOnClickListener {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://openfreemap.org/attribution/"))
                )
            }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.BOTTOM))
    }

    /**
     * Posted to the main looper so tileState always runs there; consecutive duplicates are
     * dropped, and nothing is delivered once released.
     */
    private fun report(state: String) {
        stateHandler.post {
            if (!released && state != reportedState) {
                reportedState = state
                tileState(state)
            }
        }
    }

    private fun loadStyle() {
        val loadedMap = map ?: return
        report("loading")
        // A new style starts with empty sources, so the change caches are cleared to force
        // updateData and updatePosition to repopulate them.
        previousData = null
        lastDrawnDestination = null
        loadedMap.setStyle(Style.Builder().fromUri(escortBaseMapStyle(lightMap))) { loadedStyle ->
            if (released) return@setStyle
            style = loadedStyle
            try {
                addOverlays(loadedStyle)
                updateData()
                updatePosition()
                updateCamera(true)
            } catch (e: RuntimeException) {
                failed = true
                report("failed")
                Log.w("EscortNavigation", "Map overlay unavailable")
            }
        }
    }

    private fun addOverlays(style: Style) {
        // Overlay area and route layers are inserted beneath this first symbol layer; if the style
        // has none they go on top.
        val firstSymbol = style.layers.firstOrNull { it is SymbolLayer }?.id
        for (id in listOf("safe", "vigilance", "route", "destination")) style.addSource(GeoJsonSource("escort-$id", emptyFeatures()))
        // Area and route layers go under the basemap labels when there are any
        fun below(layer: Layer) = if (firstSymbol == null) style.addLayer(layer) else style.addLayerBelow(layer, firstSymbol)
        below(FillLayer("escort-safe-fill", "escort-safe").withProperties(
            PropertyFactory.fillColor("#20D66B"), PropertyFactory.fillOpacity(0.14f)))
        below(LineLayer("escort-safe-border", "escort-safe").withProperties(
            PropertyFactory.lineColor("#20D66B"), PropertyFactory.lineOpacity(0.75f), PropertyFactory.lineWidth(1.5f)))
        below(FillLayer("escort-vigilance-fill", "escort-vigilance").withProperties(
            PropertyFactory.fillColor("#F2AA30"), PropertyFactory.fillOpacity(0.15f)))
        below(LineLayer("escort-vigilance-border", "escort-vigilance").withProperties(
            PropertyFactory.lineColor("#F2AA30"), PropertyFactory.lineOpacity(0.85f), PropertyFactory.lineWidth(1.5f)))
        // Each below() call lands just under the first symbol but above earlier ones, so the route
        // draws over both zones and the blue line over its wider casing.
        below(LineLayer("escort-route-casing", "escort-route").withProperties(
            PropertyFactory.lineColor("#EAF4FF"), PropertyFactory.lineWidth(9f),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
        below(LineLayer("escort-route-blue", "escort-route").withProperties(
            PropertyFactory.lineColor("#168BFF"), PropertyFactory.lineWidth(5.5f),
            PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
        // Destination circles and zone labels are added on top of every basemap layer.
        style.addLayer(CircleLayer("escort-destination-ring", "escort-destination").withProperties(
            PropertyFactory.circleRadius(8f), PropertyFactory.circleColor("#FFFFFF"),
            PropertyFactory.circleStrokeColor("#19314D"), PropertyFactory.circleStrokeWidth(3f)))
        style.addLayer(CircleLayer("escort-destination-center", "escort-destination").withProperties(
            PropertyFactory.circleRadius(3f), PropertyFactory.circleColor("#19314D")))
        for (kind in listOf("safe", "vigilance")) {
            style.addLayer(SymbolLayer("escort-$kind-label", "escort-$kind").withProperties(
                PropertyFactory.textField(if (kind == "safe") "Zone sûre" else "Vigilance"),
                PropertyFactory.textSize(11f), PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textColor(if (kind == "safe") "#8CE9AE" else "#FFD783"),
                PropertyFactory.textHaloColor("#111B2A"), PropertyFactory.textHaloWidth(1.2f)))
        }
    }

    fun render(
        next: EscortNavigationData?,
        point: NavPoint?,
        target: NavPoint?,
        routeProgress: NavProgress?,
        fresh: Boolean,
        tilted: Boolean,
        center: Int
    ) {
        // Each argument is stored before any redraw, and invalid points are turned into null so
        // later steps only test for null.
        if (released) return
        val tiltChanged = threeD != tilted
        val previousPosition = position
        data = next
        position = point?.takeIf { it.valid() }
        destination = target?.takeIf { it.valid() }
        headingSensor.setPosition(position)
        progress = routeProgress
        gps = fresh
        threeD = tilted
        // A center value that differs from the last one is a recenter request: follow resumes, the
        // camera is forced, and a failed basemap gets another style load.
        val recentered = recenter != center
        if (recentered) {
            recenter = center
            follow = true
            if (failed) loadStyle()
        }
        if (position != previousPosition) {
            val current = position
            val anchor = lastHeadingPosition
            // The heading anchor moves only on a fresh fix more than 4.0 from it by navDistance;
            // the first fix sets the anchor with no heading, so travelHeading needs two spaced
            // fixes.
            if (fresh && current != null && (anchor == null || navDistance(anchor, current) > 4.0)) {
                travelHeading = if (anchor != null) navBearing(anchor, current) else null
                lastHeadingPosition = current
            }
            animatePosition(current)
        }
        updateData()
        updatePosition()
        // The camera is forced on a recenter or a tilt switch; otherwise updateCamera applies its
        // own follow and change checks.
        updateCamera(recentered || tiltChanged)
    }

    private fun updateData() {
        val loadedStyle = style ?: return
        // Skips re-uploading GeoJSON when the snapshot equals the one last drawn; loadStyle clears
        // previousData to bypass this.
        if (previousData == data) return
        previousData = data
        val nav = data?.mapOverlays
        loadedStyle.getSourceAs<GeoJsonSource>("escort-route")?.setGeoJson(nav?.route ?: emptyFeatures())
        loadedStyle.getSourceAs<GeoJsonSource>("escort-safe")?.setGeoJson(nav?.safe ?: emptyFeatures())
        loadedStyle.getSourceAs<GeoJsonSource>("escort-vigilance")?.setGeoJson(nav?.vigilance ?: emptyFeatures())
    }

    private fun updatePosition() {
        val loadedStyle = style ?: return
        // The destination source is rewritten only when the point changes; a null destination
        // clears it to an empty collection.
        if (destination != lastDrawnDestination) {
            lastDrawnDestination = destination
            loadedStyle.getSourceAs<GeoJsonSource>("escort-destination")?.setGeoJson(
                destination?.let { point(it) } ?: emptyFeatures()
            )
        }
        updateArrow()
    }

    private fun animatePosition(target: NavPoint?) {
        positionAnimation?.cancel()
        positionAnimation = null
        val origin = displayedPosition
        // Without a running view, a fresh fix, or both endpoints, the arrow jumps straight to the
        // target instead of animating.
        if (!running || !gps || origin == null || target == null) {
            displayedPosition = target
            return
        }
        // Latitude interpolates linearly, longitude by deltaLng; e.g. origin lng 179 with deltaLng
        // 2 at fraction 0.5 gives (179 + 1 + 540) % 360 - 180 = -180, and at 1.0 gives -179.
        val deltaLng = bearingDelta(origin.lng, target.lng)
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = POSITION_ANIMATION_MS.toLong()
            interpolator = LinearInterpolator()
            addUpdateListener { value ->
                val progress = value.animatedFraction.toDouble()
                // Longitude moves along the shorter way and is wrapped back to [-180, 180)
                displayedPosition = NavPoint(
                    origin.lat + (target.lat - origin.lat) * progress,
                    (origin.lng + deltaLng * progress + 540.0) % 360.0 - 180.0
                )
                // Redraws per animation frame because displayedPosition changes without a camera
                // move.
                updateArrow()
            }
        }
        animator.start()
        positionAnimation = animator
    }

    private fun updateArrow() {
        val loadedMap = map
        val current = displayedPosition
        // Zero width means the view is not laid out, so projected coordinates could not be placed.
        if (loadedMap == null || current == null || released || width == 0) {
            positionArrow.visibility = INVISIBLE
            return
        }
        val screen = loadedMap.projection.toScreenLocation(LatLng(current.lat, current.lng))
        val inside = screen.x in 0f..width.toFloat() && screen.y in 0f..height.toFloat()
        positionArrow.visibility = if (inside) VISIBLE else INVISIBLE
        // Subtracting 23 dp, half of the 46 dp arrow size, centers the arrow on the projected
        // point.
        positionArrow.translationX = screen.x - 23f * dp
        positionArrow.translationY = screen.y - 23f * dp
        // Progress with offRoute of 80.0 or more is ignored, falling back to travel heading and
        // then phone heading.
        val displayedProgress = progress?.takeIf { it.offRoute < 80.0 }
        val target = navigationArrowRotation(
            loadedMap.cameraPosition.bearing,
            displayedProgress?.bearing ?: travelHeading ?: phoneHeading,
            smoothedBearing
        )
        val delta = bearingDelta(positionArrow.rotation.toDouble(), target.toDouble())
        // Rotations under 0.35 degrees are skipped to avoid a redraw on every tiny change.
        if (abs(delta) >= 0.35) positionArrow.rotation = target
        // The arrow is dimmed while the position is not from a fresh GPS fix.
        positionArrow.alpha = if (gps) 1f else 0.45f
    }

    private fun updateCamera(force: Boolean) {
        val loadedMap = map ?: return
        style ?: return
        if (width == 0 || height == 0) return
        // Focus falls back from the current position to the destination to the first route point;
        // with none of these the camera stays put.
        val focus = position ?: destination ?: data?.route?.firstOrNull() ?: return
        if (!focus.valid()) return
        // Unforced updates happen only in follow mode, when the focus moved, and, after the first
        // placement, only with a fresh fix.
        if (!force && (!follow || focus == lastCameraPosition || (!gps && cameraInitialized))) return
        val currentBearing = smoothedBearing
        val displayedProgress = progress?.takeIf { it.offRoute < 80.0 }
        val targetBearing = displayedProgress?.bearing ?: travelHeading ?: currentBearing
        // Once the camera is placed, bearing moves 40% of the way each update; e.g. current 355
        // with a delta of 20 gives 363, normalised below to 3. The first placement takes the
        // target bearing directly.
        val nextBearing = if (cameraInitialized) bearingDelta(currentBearing, targetBearing) * 0.40 + currentBearing else targetBearing
        smoothedBearing = (nextBearing + 360.0) % 360.0
        // The large top padding centers the focus inside the lower part of the view, so the
        // position sits low and more of the road ahead is visible.
        loadedMap.setPadding((10 * dp).toInt(), (height * 0.42).toInt(), (10 * dp).toInt(), (16 * dp).toInt())
        // After a user gesture turns follow off, a forced update keeps the user's map rotation.
        val camera = cameraPosition(focus, threeD, if (follow) smoothedBearing else loadedMap.cameraPosition.bearing)
        // Easing lasts as long as the arrow animation so both move together; before the first
        // placement or while inactive the camera jumps.
        if (running && cameraInitialized) loadedMap.easeCamera(CameraUpdateFactory.newCameraPosition(camera), POSITION_ANIMATION_MS, false)
        else loadedMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera))
        cameraInitialized = true
        lastCameraPosition = focus
        updateArrow()
    }

    fun setActive(active: Boolean) {
        // Repeated calls with the same value do nothing, keeping MapView start/stop and
        // resume/pause calls paired.
        if (released || active == running) return
        running = active
        keepScreenOn = active
        if (active) headingSensor.start() else {
            headingSensor.stop()
            // With running now false, this cancels any animation and snaps the arrow to the latest
            // position.
            animatePosition(position)
        }
        mapView?.let {
            if (active) {
                it.onStart()
                it.onResume()
                // Forced so the camera catches up with fixes received while inactive, when
                // animation was off.
                updateCamera(true)
            } else {
                it.onPause()
                it.onStop()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the camera runs after layout has applied the new size; the padding depends on
        // height.
        if (w > 0 && h > 0) post { if (!released) updateCamera(true) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The parent is told not to intercept during a gesture so it cannot take map pans; the
        // request is lifted on up or cancel.
        parent?.requestDisallowInterceptTouchEvent(ev.actionMasked !in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL))
        return super.dispatchTouchEvent(ev)
    }

    fun release() {
        if (released) return
        // Called before released is set, because setActive returns immediately once released is
        // true.
        setActive(false)
        released = true
        style = null
        map = null
        // Drops report tasks still queued, so tileState is not called after release.
        stateHandler.removeCallbacksAndMessages(null)
        mapView?.onDestroy()
        mapView = null
    }

    private fun emptyFeatures() = """{"type":"FeatureCollection","features":[]}"""

    /**
     * GeoJSON positions are written longitude first, then latitude.
     */
    private fun point(value: NavPoint) = feature(
        JSONObject()
            .put("type", "Point")
            .put("coordinates", JSONArray().put(value.lng).put(value.lat))
    )

    private fun feature(geometry: JSONObject) = JSONObject()
        .put("type", "Feature")
        .put("geometry", geometry)
        .put("properties", JSONObject())
        .toString()
}


/**
 * Shared by the arrow animation and camera easing so both finish together.
 */
private const val POSITION_ANIMATION_MS = 950

fun escortBaseMapStyle(light: Boolean): String =
    if (light) "asset://navigation/style-light.json" else "asset://navigation/style.json"

/**
 * Tilted mode zooms in slightly further, from 16.0 to 16.4, along with a 55 degree pitch.
 */
private fun cameraPosition(point: NavPoint, tilted: Boolean, bearing: Double): CameraPosition =
    CameraPosition.Builder()
        .target(LatLng(point.lat, point.lng))
        .zoom(if (tilted) 16.4 else 16.0)
        .bearing(bearing)
        .tilt(if (tilted) 55.0 else 0.0)
        .build()
