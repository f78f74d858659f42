/*
 * Clears the shared preview state when invoked, so no safe zone stays previewed.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ClearPreviewAction(private val preview: MutableState<fr.quatania.sos.network.SafeZone?>) : () -> Unit {
    override fun invoke() {
        preview.value = null
    }
}
