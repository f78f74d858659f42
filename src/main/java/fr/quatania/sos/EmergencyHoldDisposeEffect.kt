/*
 * Reports a hold progress of zero when the Compose effect is disposed.
 */
package fr.quatania.sos

import androidx.compose.runtime.DisposableEffectResult

internal class EmergencyHoldDisposeEffect(
    private val onHoldProgressChange: (Float) -> Unit
) : DisposableEffectResult {
    override fun dispose() = onHoldProgressChange(0f)
}
