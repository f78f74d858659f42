package fr.quatania.sos.navigation

import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The Android view that holds a map host in the compose tree. Its values are set one by one on
 * each update; one render of the host follows them, posted once per batch.
 */
class EscortMapView(private val host: EscortMapHost) : FrameLayout(host.context) {
    var data: EscortNavigationData? = null
        set(value) { field = value; scheduleRender() }
    var position: NavPoint? = null
        set(value) { field = value; scheduleRender() }
    var destination: NavPoint? = null
        set(value) { field = value; scheduleRender() }
    var progress: NavProgress? = null
        set(value) { field = value; scheduleRender() }
    var gpsAvailable = false
        set(value) { field = value; scheduleRender() }
    var threeD = false
        set(value) { field = value; scheduleRender() }
    /** The recenter request last passed on, so that each request recenters once. */
    var recenterToken = 0
    private var recenterCount = 0
    private val render = Runnable { host.render(data, position, destination, progress, gpsAvailable, threeD, recenterCount) }

    init {
        (host.parent as? ViewGroup)?.removeView(host)
        addView(host, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** A recenter request makes the host follow the position again. */
    fun recenter(follow: Boolean) {
        if (follow) recenterCount += 1
        scheduleRender()
    }

    private fun scheduleRender() {
        removeCallbacks(render)
        post(render)
    }

    fun release() {
        removeCallbacks(render)
        removeView(host)
        host.release()
    }
}
