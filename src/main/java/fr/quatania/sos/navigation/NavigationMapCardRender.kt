/*
 * Holds one snapshot of navigation values. When called with a map host, it forwards them all to
 * that host's render.
 */
package fr.quatania.sos.navigation

/** Rend la carte avec les valeurs capturées. */
private class NavigationMapCardRender(
    private val data: EscortNavigationData,
    private val position: NavPoint?,
    private val destination: NavPoint?,
    private val progress: NavProgress,
    private val gpsAvailable: Boolean,
    private val threeD: Boolean,
    private val recenter: Int
) : (EscortMapHost) -> Unit {
    override fun invoke(host: EscortMapHost) {
        // The values are fixed at construction, so newer values need a new instance. recenter
        // arrives as a plain Int.
        host.render(
            data,
            position,
            destination,
            progress,
            gpsAvailable,
            threeD,
            recenter
        )
    }
}
