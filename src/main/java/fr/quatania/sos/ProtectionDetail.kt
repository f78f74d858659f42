/*
 * A labelled points-out-of-maximum row with an optional action callback.
 */
package fr.quatania.sos

internal data class ProtectionDetail(
    val label: String,
    val points: Int,
    val maximum: Int,
    val onAction: (() -> Unit)? = null,
)
