/*
 * Tears down a MapView when its effect leaves composition: it pauses the view, removes every
 * overlay, then detaches it.
 */
package fr.quatania.sos

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

internal class MapViewDisposer(
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        mapView.onPause()
        mapView.overlays.clear()
        mapView.onDetach()
    }
}
