package fr.quatania.sos.orb

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Baromètre organique affiché via un [OrbHost] Android.
 *
 * [score], [centerAvailable], [description] et [danger] sont transmis à l'hôte à chaque mise à jour.
 * L'hôte n'est actif que lorsque le cycle de vie est au moins RESUMED, et arrêté à la sortie.
 */
@Composable
fun OrganicOrb(
    score: Int?,
    centerAvailable: Boolean,
    description: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onTap: (() -> Unit)? = null,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Held in state so the effect below is keyed on it and restarts once the factory creates the
    // view. While it is null, the effect does nothing.
    var host by remember { mutableStateOf<OrbHost?>(null) }

    // Arrête l'hôte quand le cycle de vie passe sous RESUMED.
    DisposableEffect(lifecycle, host) {
        val observer = LifecycleEventObserver { _, _ ->
            host?.setRunning(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycle.addObserver(observer)
        // Applies the current state right away instead of waiting for the next lifecycle event.
        host?.setRunning(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycle.removeObserver(observer)
            // Stops the previous host whenever the lifecycle or host changes, or the composable
            // leaves.
            host?.setRunning(false)
        }
    }

    // onRelease resets host to null, so the effect re-keys and never drives a released view.
    AndroidView(
        modifier = modifier,
        factory = { ctx -> OrbHost(ctx).also { host = it } },
        update  = { v ->
            v.setVisual(score, centerAvailable, description, danger)
            val tap = if (!danger && onTap != null) View.OnClickListener { onTap() } else null
            v.setOnClickListener(tap)
            v.isClickable = !danger && onTap != null
        },
        onRelease = { v -> v.release(); host = null },
    )
}
