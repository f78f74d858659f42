/*
 * Handles taps on a map used to pick a destination. A confirmed single tap moves the marker there,
 * animates the camera to it, redraws the map and reports the latitude and longitude; long presses
 * are left unhandled.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class DestinationTapReceiver(
    private val marker: Marker,
    private val mapView: MapView,
    private val currentOnPointSelected: State<(Double, Double) -> Unit>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
        marker.position = point
        mapView.controller.animateTo(point)
        mapView.invalidate()
        // The callback is read from the State when the tap happens, so the newest lambda passed in
        // by the composable runs even though this receiver was built earlier.
        currentOnPointSelected.value(point.latitude, point.longitude)
        return true
    }

    override fun longPressHelper(point: GeoPoint): Boolean = false
}
