/*
 * Shows the live escort or vigilance screen for one session. It polls a suspend loader for route
 * and zone data, turns the current position into progress along that route, and derives the
 * status, instruction, turn, distance, ETA and risk texts from it. The screen lays these out with
 * the map card, the panic and finish actions and an optional chat card. EscortNavigationScreen
 * owns the shared state (data, failure flag, receive time, full-screen and 3D toggles, recenter
 * counter). It hands that state to NavigationMapCard inline, or to FullScreenEscortMap inside a
 * Dialog while a spacer keeps the layout height. NavigationMapCard creates its EscortMapHost two
 * frames after it becomes visible, and activates the host only while the screen is visible and
 * resumed.
 */
package fr.quatania.sos.navigation

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import fr.quatania.sos.LocalLightAppearance
import fr.quatania.sos.AppInk
import fr.quatania.sos.appearanceColor
import fr.quatania.sos.LightCanvas
import fr.quatania.sos.LightCard
import fr.quatania.sos.LightGreen
import fr.quatania.sos.LightMuted
import fr.quatania.sos.LightAmber
import fr.quatania.sos.LightRed
import fr.quatania.sos.LightSubtle
import fr.quatania.sos.LightViolet
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Keeps every piece of per-session state and computes all texts here, so the inline card and the
 * full-screen map show the same values; each text is a `when` whose first matching branch wins.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
fun EscortNavigationScreen(
    sessionId: String,
    destinationType: String?,
    destinationLabel: String,
    destination: NavPoint?,
    estimatedArrivalAt: String?,
    distanceMeters: Int,
    safetyMarginMinutes: Int,
    riskScore: Int,
    riskLevel: String,
    nowMillis: Long,
    connectivityLost: Boolean,
    centerConnected: Boolean,
    completionInProgress: Boolean,
    position: NavPoint?,
    gpsAvailable: Boolean,
    visible: Boolean,
    loader: (suspend (String) -> EscortNavigationData)?,
    showChat: Boolean,
    onChat: () -> Unit,
    onPanic: () -> Unit,
    onFinish: () -> Unit,
) {
    // A VIGILANCE destination type means there is no destination: the map gets a null destination,
    // ETA and margin read "Actif", and the headings and distance change.
    val isVigilance = destinationType == "VIGILANCE"
    // These three holders are keyed on sessionId, so switching session clears loaded data, the
    // failure flag and the receive time instead of showing the previous session's route.
    val data = remember(sessionId) { mutableStateOf<EscortNavigationData?>(null) }
    val failed = remember(sessionId) { mutableStateOf(false) }
    // 0 means nothing received yet. staleData below compares this value with
    // SystemClock.elapsedRealtime, so it must hold a value from that clock.
    val dataReceivedAt = remember(sessionId) { mutableStateOf(0L) }

    val latestLoader = rememberUpdatedState(loader)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read here, outside the Dialog, so FullScreenEscortMap receives the activity's view rather
    // than the dialog window's own view.
    val activityView = LocalView.current
    // The loop runs only while visible and a loader exists, and repeatOnLifecycle cancels it below
    // RESUMED and restarts it on return; a loader that comes later starts it, and reading the
    // loader through rememberUpdatedState lets a new loader take over without restarting the effect.
    LaunchedEffect(sessionId, visible, lifecycleOwner, loader != null) {
        // Reads the loader through latestLoader, as the loop does, so the check and the loop see
        // the same current loader.
        if (visible && latestLoader.value != null) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                runEscortLoader(sessionId, latestLoader, data, dataReceivedAt, failed)
            }
        }
    }

    val route = data.value?.route
    // Rebuilt only when the route list changes; with no data, orEmpty gives a geometry over an
    // empty list.
    val geometry = remember(route) { RouteGeometry(data.value?.route.orEmpty()) }
    // Null when there is no position or it fails NavPoint.valid; otherwise recomputed whenever
    // either the geometry or the position changes.
    val progress = remember(geometry, position) {
        position?.takeIf(NavPoint::valid)?.let(geometry::progress)
    }
    // The full-screen and 3D toggles survive configuration changes and reset per session.
    // recenterToken is only a counter: each increment asks the map to recenter.
    val fullScreen = rememberSaveable(sessionId) { mutableStateOf(false) }
    val threeD = rememberSaveable(sessionId) { mutableStateOf(false) }
    val recenterToken = remember { mutableIntStateOf(0) }

    // Data is stale after a failed refresh or 90 s without a successful one.
    val staleData = data.value != null &&
        (failed.value || (dataReceivedAt.value > 0L &&
            SystemClock.elapsedRealtime() - dataReceivedAt.value > 90_000L))
    // Order matters. With a valid, fresh GPS fix, a live connection and data last received 120 s
    // ago, the result is "Données anciennes". staleData needs loaded data, so a failure before any
    // data falls through to "Itinéraire et zones indisponibles". A null result means no status
    // line.
    val mapStatus = when {
        position == null || !position.valid() -> "En attente d’une position GPS"
        !gpsAvailable -> "GPS ancien · position figée"
        connectivityLost -> "Hors connexion · dernière carte"
        staleData -> "Données anciennes · reconnexion"
        failed.value -> "Itinéraire et zones indisponibles"
        data.value == null -> "Chargement de l’itinéraire…"
        !isVigilance && route.isNullOrEmpty() -> "Tracé indisponible"
        data.value?.zonesTruncated == true -> "Zones proches · affichage partiel"
        else -> null
    }
    // The GPS and progress checks come before the distance thresholds. With remaining 25 and a
    // pending turn, the text is "Destination à proximité". With remaining 800 and turnDistance
    // 1500, it is "Dans 1,5 km".
    val instruction = when {
        isVigilance -> "Vigilance active"
        !gpsAvailable -> "En attente du GPS"
        progress == null -> "Destination"
        progress.offRoute > 80.0 -> "Vous êtes hors du tracé"
        progress.remaining < 30.0 -> "Destination à proximité"
        progress.turnDistance != null -> "Dans ${formatDistance(progress.turnDistance)}"
        else -> "Suivez l’itinéraire"
    }
    // Falls back to destinationLabel when there is no progress, no GPS, an offRoute above 80.0, or
    // a turn value other than "left" or "right".
    val turnText = when {
        isVigilance -> "Surveillance sans destination"
        progress == null || !gpsAvailable || progress.offRoute > 80.0 -> destinationLabel
        progress.turn == "left" -> "Virage à gauche"
        progress.turn == "right" -> "Virage à droite"
        else -> destinationLabel
    }
    // Checks only progress and the vigilance flag: the route icon when offRoute exceeds 80.0, then
    // the turn arrows, otherwise the navigation arrow.
    val turnIcon = when {
        isVigilance -> Icons.Default.Shield
        progress?.offRoute?.let { it > 80.0 } == true -> Icons.Default.Route
        progress?.turn == "left" -> Icons.Default.TurnLeft
        progress?.turn == "right" -> Icons.Default.TurnRight
        else -> Icons.Default.Navigation
    }
    // "GPS" in vigilance mode, the remaining distance when progress exists, otherwise a dash.
    val distanceValue = when { isVigilance -> "GPS"; progress != null -> formatDistance(progress.remaining); else -> "—" }
    // Rounds the seconds left up to whole minutes: 61 s gives (61+59)/60 = 2 min, and an arrival
    // already past is clamped to 0 min. A null or unparsable estimatedArrivalAt throws inside
    // runCatching and shows "—". Recomputed on each nowMillis tick.
    val etaValue = remember(estimatedArrivalAt, nowMillis) {
        runCatching {
            val seconds = Duration.between(Instant.ofEpochMilli(nowMillis), Instant.parse(estimatedArrivalAt))
                .seconds
                .coerceAtLeast(0)
            "${(seconds + 59) / 60} min"
        }.getOrDefault("—")
    }
    // Accepts both the English and the French level names; any other value, including an empty
    // one, shows as normal risk in purple.
    val (riskColor, riskLabel) = when (riskLevel) {
        "CRITICAL", "CRITIQUE" -> redColor() to "Risque critique"
        "HIGH", "SURVEILLANCE_RENFORCEE" -> Color(0xFFFF973D) to "Surveillance renforcée"
        "ELEVATED", "VIGILANCE" -> amberColor() to "Vigilance"
        else -> purpleColor() to "Risque normal"
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(nightColor()),
    ) {
        // Font scale both enlarges the space reserved below the map and decides whether the safety
        // buttons lay out horizontally.
        val fontScale = LocalDensity.current.fontScale
        val compactWidth = maxWidth < 360.dp
        // Example: maxHeight 800 dp, no chat, fontScale 1.3 gives 800 − 250 − 36 = 514 dp. A 400
        // dp screen at scale 1 gives 150 dp, clamped up to 260 dp. Scales below 1 add nothing.
        val effectiveMapHeight = (
            maxHeight -
                (if (showChat) 310.dp else 250.dp) -
                ((fontScale - 1f).coerceAtLeast(0f) * 120f).dp
            ).coerceIn(260.dp, 540.dp)

        // Scrolls because the 260 dp minimum map height plus the rows below can be taller than a
        // small screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (isVigilance) "VIGILANCE ACTIVE" else "ESCORTE EN COURS",
                    color = purpleColor(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    if (isVigilance) "Surveillance sans destination" else "Trajet surveillé en temps réel",
                    color = softColor(),
                    fontSize = 13.sp,
                )
            }

            // Only one of the inline card and the Dialog map is composed at a time, selected by
            // fullScreen.
            if (!fullScreen.value) {
                // Remembered so NavigationMapCard receives the same lambda instances on each
                // recomposition; each one writes straight into the shared state holders.
                val onThreeDToggle = remember(threeD) { { threeD.value = !threeD.value } }
                val onRecenter = remember { { recenterToken.intValue = recenterToken.intValue + 1 } }
                val onMapExpand = remember(fullScreen) { { fullScreen.value = true } }
                NavigationMapCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(effectiveMapHeight),
                    data = data.value,
                    position = position,
                    destination = if (isVigilance) null else destination,
                    progress = progress,
                    gpsAvailable = gpsAvailable,
                    visible = visible,
                    threeD = threeD.value,
                    recenterToken = recenterToken.intValue,
                    instruction = instruction,
                    turnText = turnText,
                    turnIcon = turnIcon,
                    status = mapStatus,
                    distance = distanceValue,
                    eta = if (isVigilance) "Actif" else etaValue,
                    margin = if (isVigilance) "Actif" else "$safetyMarginMinutes min",
                    onThreeD = onThreeDToggle,
                    onRecenter = onRecenter,
                    onExpand = onMapExpand,
                    expanded = false,
                )
            } else {
                // Holds the map's height while the map is shown in the Dialog, so the rows below
                // do not jump up.
                Spacer(Modifier.fillMaxWidth().height(effectiveMapHeight))
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Shield, null, tint = riskColor, modifier = Modifier.size(21.dp))
                // Negative scores are shown as 0.
                Text(
                    "$riskLabel · ${riskScore.coerceAtLeast(0)}",
                    color = AppInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Green dot and "connecté" text when the center is connected, otherwise red dot and
            // reconnection text.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(if (centerConnected) greenColor() else redColor()),
                )
                // weight with fill = false lets a long message wrap inside the row without pushing
                // the dot out.
                Text(
                    if (centerConnected) "Centre connecté · Surveillance 24h/24" else "Centre indisponible · Reconnexion",
                    color = softColor(),
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f, fill = false),
                    textAlign = TextAlign.Center,
                )
            }

            // IntrinsicSize.Min, together with each child's fillMaxHeight, makes both buttons as
            // tall as the taller one when their texts wrap differently.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Icon beside text only at widths of 360 dp or more and a font scale of at most
                // 1.15; otherwise the button stacks its content.
                SafetyAction(
                    title = "BESOIN D’AIDE",
                    subtitle = "Alerte immédiate",
                    icon = Icons.Default.Warning,
                    color = redColor(),
                    danger = true,
                    onClick = onPanic,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    horizontal = !compactWidth && fontScale <= 1.15f,
                )
                // While completion runs, the title changes and the card is disabled, so onFinish
                // cannot fire again during validation.
                SafetyAction(
                    title = if (completionInProgress) {
                        "VALIDATION…"
                    } else {
                        if (isVigilance) "JE SUIS EN SÉCURITÉ" else "TERMINER L’ESCORTE"
                    },
                    subtitle = "Code de sécurité",
                    icon = Icons.Default.Lock,
                    color = appearanceColor(Color(0xFFACB8CD), LightMuted),
                    danger = false,
                    onClick = onFinish,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    enabled = !completionInProgress,
                    horizontal = !compactWidth && fontScale <= 1.15f,
                )
            }

            // Shows only a placeholder card that still calls onChat; showing it also reserves 60
            // dp more in the map height sum.
            if (showChat) {
                Card(
                    onClick = onChat,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(15.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = appearanceColor(Color(0xFF1B273A), LightSubtle),
                    ),
                    border = BorderStroke(1.dp, softColor().copy(alpha = 0.35f)),
                ) {
                    Row(
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Default.Lock, null, tint = softColor(), modifier = Modifier.size(20.dp))
                        Text(
                            "Messagerie bientôt disponible",
                            color = softColor(),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(2.dp))
        }
        // Dismissing the dialog clears fullScreen, which brings the inline card back. The state
        // holders themselves are passed down, so 3D, recenter and data changes made in full screen
        // remain afterwards.
        if (fullScreen.value) {
            val onDismissFullScreen = remember(fullScreen) { { fullScreen.value = false } }
            Dialog(
                onDismissRequest = onDismissFullScreen,
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = true,
                ),
            ) {
                FullScreenEscortMap(
                    view = activityView,
                    fullScreen = fullScreen,
                    fontScale = fontScale,
                    completionInProgress = completionInProgress,
                    isVigilance = isVigilance,
                    position = position,
                    destination = destination,
                    progress = progress,
                    gpsAvailable = gpsAvailable,
                    visible = visible,
                    instruction = instruction,
                    turnText = turnText,
                    turnIcon = turnIcon,
                    status = mapStatus,
                    distance = distanceValue,
                    eta = etaValue,
                    safetyMarginMinutes = safetyMarginMinutes,
                    threeD = threeD,
                    data = data,
                    recenterToken = recenterToken,
                    onPanic = onPanic,
                    onFinish = onFinish,
                )
            }
        }
    }
}

/**
 * Each colour helper passes a dark-palette literal and a Light* constant to appearanceColor, and
 * returns what that function picks.
 */
@Composable
internal fun nightColor():
    Color {
    return appearanceColor(Color(0xFF080C1B), LightCanvas)
}

@Composable
internal fun panelColor():
    Color {
    return appearanceColor(Color(0xF2131C2C), LightCard)
}

@Composable
internal fun purpleColor():
    Color {
    return appearanceColor(Color(0xFF9684FF), LightViolet)
}

@Composable
internal fun softColor():
    Color {
    return appearanceColor(Color(0xFFB8C2D2), LightMuted)
}

/**
 * Private, and used here only for the connected-center dot.
 */
@Composable
private fun greenColor():
    Color {
    return appearanceColor(Color(0xFF20D66B), LightGreen)
}

@Composable
internal fun redColor():
    Color {
    return appearanceColor(Color(0xFFFF3B52), LightRed)
}

@Composable
internal fun amberColor():
    Color {
    return appearanceColor(Color(0xFFFFC247), LightAmber)
}

/**
 * Map card: the map area takes all height left over above a fixed row of three metrics. The map
 * view itself is created lazily and switched on and off by visibility and lifecycle.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun NavigationMapCard(
    modifier: Modifier,
    data: EscortNavigationData?,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    visible: Boolean,
    threeD: Boolean,
    recenterToken: Int,
    instruction: String,
    turnText: String,
    turnIcon: ImageVector,
    status: String?,
    distance: String,
    eta: String,
    margin: String,
    onThreeD: () -> Unit,
    onRecenter: () -> Unit,
    onExpand: () -> Unit,
    expanded: Boolean,
) {
    // Starts as "loading" and is overwritten by the host's tileState callback. It is remembered
    // without keys, so a recreated host starts from the last reported value.
    val mapReadyState = remember { mutableStateOf("loading") }
    val context = LocalContext.current
    // Keyed on context, so a new context unmounts the map again until two more frames pass.
    val mountMap = remember(context) { mutableStateOf(false) }
    // The map view is mounted only after two frames have been drawn.
    LaunchedEffect(context, visible) {
        // Does nothing while hidden; once mountMap is true it stays true for this context, so
        // later visibility changes do not wait again.
        if (visible && !mountMap.value) {
            withFrameNanos {}
            withFrameNanos {}
            mountMap.value = true
        }
    }
    val isLightAppearance = LocalLightAppearance.current
    // host stays null until mounted. It is rebuilt when the context or the light appearance
    // changes. The initial target is a valid position, else a valid destination, else the first
    // route point, else null. threeD is read only when the host is created.
    val host = if (!mountMap.value) {
        null
    } else {
        remember(context, isLightAppearance) {
            EscortMapHost(
                context = context,
                initialTarget = position?.takeIf(NavPoint::valid)
                    ?: destination?.takeIf(NavPoint::valid)
                    ?: data?.route?.firstOrNull(),
                initialTilted = threeD,
                lightMap = isLightAppearance,
                tileState = { state -> mapReadyState.value = state },
            )
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Activates the host only when visible and at least RESUMED, and re-checks on every lifecycle
    // event. On disposal, which also happens when the host or visibility changes, it removes the
    // observer and deactivates the host.
    DisposableEffect(host, lifecycleOwner, visible) {
        val observer = LifecycleEventObserver { _, _ ->
            host?.setActive(
                visible && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Applies the current state immediately, using the same rule as the observer.
        host?.setActive(
            visible && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            host?.setActive(false)
        }
    }

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = panelColor(),
        ),
        border = BorderStroke(1.dp, purpleColor().copy(alpha = 0.8f)),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the map all the card height that the metrics row does not use.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipTopCorners(),
            ) {
                // The arguments are positional, so their order must follow the parameter order of
                // NavigationMapContent.
                NavigationMapContent(
                    expanded, host, data, position, destination, progress, gpsAvailable, threeD, recenterToken,
                    onThreeD, onExpand, onRecenter, turnIcon, instruction, turnText, status, mapReadyState,
                )
            }
            // Three equal-weight metric columns separated by 1 dp dividers.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(appearanceColor(Color(0xFF101829), LightCard))
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                MapMetric(distance, "Distance", Modifier.weight(1f))
                Box(
                    Modifier
                        .width(1.dp)
                        .height(32.dp)
                        .background(softColor().copy(alpha = 0.28f)),
                )
                MapMetric(eta, "Restant", Modifier.weight(1f))
                Box(
                    Modifier
                        .width(1.dp)
                        .height(32.dp)
                        .background(softColor().copy(alpha = 0.28f)),
                )
                MapMetric(margin, "Marge sécurité", Modifier.weight(1f))
            }
        }
    }
}

// Rounds only the top corners so the map stays inside the card.
private fun Modifier.clipTopCorners(): Modifier =
    then(Modifier.clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)))

/**
 * Square Surface button of controlSize (44 dp by default) that carries its accessibility
 * description through semantics, because the slot content may not provide one.
 */
@Composable
internal fun MapControl(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    controlSize: Dp = 44.dp,
    content: @Composable () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = panelColor(),
        border = BorderStroke(1.dp, softColor().copy(alpha = 0.45f)),
        modifier = modifier
            .size(controlSize)
            .semanticsDescription(description),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
    }
}

private fun Modifier.semanticsDescription(value: String): Modifier =
    semantics { contentDescription = value }

/**
 * A large value above a small label, both centered in the width given by the caller's weight.
 */
@Composable
private fun MapMetric(value: String, label: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            color = AppInk,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(label, color = softColor(), fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Card button with a minimum height of 78 dp. When danger is set, the title takes the accent
 * colour and the container is reddish. enabled = false stops onClick.
 */
@Composable
internal fun SafetyAction(
    title: String,
    subtitle: String,
    icon: ImageVector,
    color: Color,
    danger: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true,
    horizontal: Boolean = true,
) {
    val shape = RoundedCornerShape(17.dp)
    val border = BorderStroke(1.dp, color.copy(alpha = 0.8f))
    // Container colour depends only on danger; the accent colour passed in tints the border, the
    // icon and, for danger, the title.
    val containerColor = if (danger) {
        appearanceColor(Color(0xFF2B0C18), Color(0xFFFFE7EB))
    } else {
        appearanceColor(Color(0xFF151E2E), LightSubtle)
    }
    val colors = CardDefaults.cardColors(
        containerColor = containerColor,
    )

    Card(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 78.dp),
        shape = shape,
        colors = colors,
        border = border,
    ) {
        // Horizontal puts the icon to the left of a text column; otherwise the icon, title and
        // subtitle stack centered.
        if (horizontal) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, null, tint = color, modifier = Modifier.size(25.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        title,
                        color = if (danger) color else AppInk,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 16.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        subtitle,
                        color = softColor(),
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, null, tint = color, modifier = Modifier.size(25.dp))
                Text(
                    title,
                    color = if (danger) color else AppInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
                Text(
                    subtitle,
                    color = softColor(),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}

/**
 * Below 1000, rounds to whole metres with negatives clamped to 0, so 999.6 reads "1000 m". At 1000
 * and above, shows one decimal in km: 1500 gives "1,5 km".
 */
internal fun formatDistance(meters: Double):
    String {
    return if (meters < 1_000) {
        "${meters.coerceAtLeast(0.0).roundToInt()} m"
    } else {
        // Locale.FRANCE makes the decimal separator a comma.
        String.format(
            Locale.FRANCE,
            "%.1f km",
            meters / 1_000.0,
        )
    }
}
