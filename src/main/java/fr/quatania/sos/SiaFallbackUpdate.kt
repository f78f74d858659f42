/*
 * Carries the state of the direct SIA DC-09 relay: active while alarms go straight to the alarm receiving centre.
 */
package fr.quatania.sos

data class SiaFallbackUpdate(
    val active: Boolean,
    val message: String,
)
