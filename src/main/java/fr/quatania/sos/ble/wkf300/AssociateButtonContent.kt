/*
 * Supplies the bold label of an associate button; as a RowScope extension it belongs inside a Row.
 */
package fr.quatania.sos.ble.wkf300

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.AssociateButtonContent() {
    Text("ASSOCIER", fontWeight = FontWeight.Bold)
}
