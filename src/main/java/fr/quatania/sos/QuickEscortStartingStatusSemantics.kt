/*
 * Marks the node it is applied to as a polite live region, so accessibility services announce its
 * changes without interrupting current speech.
 */
package fr.quatania.sos

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

internal class QuickEscortStartingStatusSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.liveRegion = LiveRegionMode.Polite
    }
}
