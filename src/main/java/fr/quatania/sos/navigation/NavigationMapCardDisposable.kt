package fr.quatania.sos.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Retire l'observateur de cycle de vie et désactive l'hôte quand l'effet est supprimé. */
private class NavigationMapCardDisposable(
    private val mapOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val host: EscortMapHost?
) : DisposableEffectResult {
    /**
     * Observer removal comes first so no lifecycle event reaches a deactivated host; a null host
     * only removes the observer.
     */
    override fun dispose() {
        mapOwner.lifecycle.removeObserver(observer)
        host?.setActive(false)
    }
}
