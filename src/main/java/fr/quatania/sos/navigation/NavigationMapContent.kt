/*
 * Draws the escort navigation map as three stacked layers inside a constrained box. At the bottom
 * is either a native map view bound to the given host or, without a host, a plain themed
 * background. Above it sit a top row with the turn panel and map controls, and a bottom column
 * with the status banner. All state comes in as parameters and is pushed into the view on update,
 * while taps go back out through the callbacks. Sizes shrink when an expanded map is under 240 dp
 * tall, and the recenter control then moves into the top row.
 */
package fr.quatania.sos.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import fr.quatania.sos.appearanceColor
import fr.quatania.sos.LightCard
import fr.quatania.sos.LightSubtle

/**
 * Needs BoxWithConstraintsScope for maxHeight and align. Children are emitted in order, so the map
 * is drawn first and the overlays on top of it.
 */
@Composable
internal fun BoxWithConstraintsScope.NavigationMapContent(
    expanded: Boolean,
    host: EscortMapHost?,
    data: EscortNavigationData?,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    threeD: Boolean,
    recenter: Int,
    onThreeD: () -> Unit,
    onExpand: () -> Unit,
    onRecenter: () -> Unit,
    turnIcon: ImageVector,
    instruction: String,
    turnText: String,
    status: String?,
    tileState: MutableState<String>,
) {
    // Compact mode needs both conditions. For example, an expanded map 200 dp tall is compact,
    // while a collapsed map is never compact whatever its height.
    val shortViewport = expanded && maxHeight < 240.dp
    // One size is passed to every MapControl, so all the buttons grow and shrink together.
    val controls = if (expanded) 52.dp else 44.dp
    val panel = panelColor()
    val soft = softColor()
    
    // key(host) ties the view to the host: a different host disposes the old view, which calls
    // release, and the factory builds a new one.
    if (host != null) key(host) {
        // update copies every field on each recomposition. recenter works as a counter token: the
        // view recenters only when the value differs from the last one it stored, so incrementing
        // it triggers exactly one recenter, and repeated passes with the same value do nothing.
        AndroidView(
            factory = { EscortMapView(host) },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.release() },
            update = { view ->
                view.data = data; view.position = position; view.destination = destination; view.progress = progress; view.gpsAvailable = gpsAvailable; view.threeD = threeD; if (recenter != view.recenterToken) { view.recenterToken = recenter; view.recenter(true) }
            },
        )
    }
    else Box(
        Modifier
            .fillMaxSize()
            .background(appearanceColor(Color(0xFF0D1825), LightCard)),
    )
    
    // The turn panel takes weight 1, so it absorbs all the width the fixed-size controls leave
    // free.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(9.dp),
        Arrangement.spacedBy(7.dp),
        Alignment.Top,
    ) {
        Surface(
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(13.dp),
            color = panel,
            border = BorderStroke(1.dp, soft.copy(alpha = .25f)),
        ) {
            Row(
                Modifier
                    .padding(horizontal = 11.dp, vertical = if (shortViewport) 8.dp else 10.dp),
                Arrangement.spacedBy(9.dp),
                Alignment.CenterVertically,
            ) {
                // In compact mode the arrow box shrinks from 70 to 58 dp and its icon from 54 to
                // 43 dp.
                Box(
                    Modifier
                        .size(if (shortViewport) 58.dp else 70.dp)
                        .background(Color.White.copy(alpha = .07f), RoundedCornerShape(9.dp)),
                    Alignment.Center,
                ) {
                    Icon(
                        turnIcon,
                        contentDescription = null,
                        modifier = Modifier.size(if (shortViewport) 43.dp else 54.dp),
                        tint = soft,
                    )
                }
                // Takes the width left after the arrow box. The instruction is cut to one
                // ellipsized line so the turn text keeps its room.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        instruction,
                        color = soft,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The height cap keeps a two-line turn text from pushing the panel taller
                    // than the arrow box on small screens.
                    Text(
                        turnText,
                        Modifier.heightIn(max = if (shortViewport) 38.dp else 50.dp),
                        fontSize = (if (shortViewport) 16 else 18).sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The label describes what a tap will do, so it flips with the current 3D or expanded
        // state.
        MapControl(
            if (threeD) "Passer en vue 2D" else "Passer en vue 3D",
            onThreeD,
            controlSize = controls,
        ) { ThreeDIcon(threeD) }
        MapControl(
            if (expanded) "Réduire la carte" else "Agrandir la carte",
            onExpand,
            controlSize = controls,
        ) { ExpandIcon(expanded) }
        // This recenter control and the one in the bottom column have opposite conditions, so only
        // one of them appears at a time.
        if (shortViewport) MapControl(
            "Recentrer sur ma position",
            onRecenter,
            controlSize = controls,
        ) { RecenterIcon() }
    }
    
    // Anchored to the bottom edge, with the bottom padding reduced from 28 to 20 dp in compact
    // mode.
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(start = 9.dp, end = 9.dp, bottom = if (shortViewport) 20.dp else 28.dp),
        Arrangement.spacedBy(5.dp),
        Alignment.Start,
    ) {
        if (!shortViewport) MapControl(
            "Recentrer sur ma position",
            onRecenter,
            Modifier.align(Alignment.End),
            controls,
        ) { RecenterIcon() }
        // Without an explicit status, the banner reports the map tile loading state
        (status ?: when (tileState.value) {
            "failed" -> "Fond indisponible · réessayer avec Recentrer"
            "loading" -> "Chargement du fond de carte…"
            else -> null
        })?.let { message ->
            Surface(
                shape = RoundedCornerShape(9.dp),
                color = appearanceColor(Color(0xF21B2638), LightSubtle),
            ) {
                // Only composed when a message exists. An explicit status always wins, and any
                // tile state other than "failed" or "loading" shows no banner at all.
                Text(
                    message,
                    Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                    color = soft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
