/*
 * Immutable button update: detection time, optional battery level, message, optional action.
 */
package fr.quatania.sos

data class BluButtonUpdate(
    val detectedAt: Long,
    val battery: Int?,
    val message: String,
    val action: String? = null,
)
