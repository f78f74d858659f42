package fr.quatania.sos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Map on which a tap places the destination marker and reports its coordinates. Starts on the
 * given point, or on France when none is known.
 */
@Composable
fun NativeDestinationPicker(
    initialLatitude: Double?,
    initialLongitude: Double?,
    onLocationSelected: (Double, Double) -> Unit
) {
    val context = LocalContext.current
    val currentOnPointSelected = rememberUpdatedState(onLocationSelected)
    val mapView = remember {
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            val start = if (initialLatitude != null && initialLongitude != null) GeoPoint(initialLatitude, initialLongitude) else null
            controller.setZoom(if (start != null) 16.0 else 5.0)
            val centre = start ?: GeoPoint(46.6, 2.4)
            controller.setCenter(centre)
            val marker = Marker(this).apply { position = centre; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM) }
            overlays.add(MapEventsOverlay(DestinationTapReceiver(marker, this, currentOnPointSelected)))
            overlays.add(marker)
        }
    }
    DisposableEffect(mapView) { MapViewDisposer(mapView) }
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxWidth().height(220.dp), update = MapInvalidator)
}
