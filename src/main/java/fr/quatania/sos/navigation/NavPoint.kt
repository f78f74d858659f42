/*
 * Holds a lat/lng pair; valid() requires finite values, |lat| ≤ 85.051129 and |lng| ≤ 180.
 */
package fr.quatania.sos.navigation

import kotlin.math.abs

data class NavPoint(val lat: Double, val lng: Double) {
    fun valid(): Boolean =
        !lat.isInfinite() && !lat.isNaN() && !lng.isInfinite() && !lng.isNaN() && abs(lat) <= 85.051129 && abs(lng) <= 180.0
}
