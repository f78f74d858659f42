/*
 * Disposable-effect result that clears the given AjaxBridgeViewModel when Compose disposes the
 * effect.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.runtime.DisposableEffectResult

private class ClearViewModelOnDispose(
    private val viewModel: AjaxBridgeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clear()
    }
}
