/*
 * A single stateless instance that asks any MapView it is given to redraw.
 */
package fr.quatania.sos

import org.osmdroid.views.MapView

internal object MapInvalidator : (MapView) -> Unit {
    override fun invoke(view: MapView) {
        view.invalidate()
    }
}
