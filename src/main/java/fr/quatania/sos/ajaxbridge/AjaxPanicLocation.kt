/*
 * Coordinates sent with a panic request. fromFix copies latitude, longitude and accuracy, and
 * capturedAt defaults to the moment of creation.
 */
package fr.quatania.sos.ajaxbridge

import fr.quatania.sos.location.CriticalLocationFix

data class AjaxPanicLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val capturedAt: Long = System.currentTimeMillis()
) {
    companion object {
        fun fromFix(fix: CriticalLocationFix): AjaxPanicLocation = AjaxPanicLocation(fix.latitude, fix.longitude, fix.accuracy)
    }
}
