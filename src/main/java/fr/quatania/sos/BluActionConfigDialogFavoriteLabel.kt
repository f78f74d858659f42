/*
 * Renders a favorite's label as plain Text inside a Row, for use as clickable content.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BluActionConfigDialogFavoriteLabel(private val favorite: EscortFavoriteAddress) {
    @Composable
    fun RowScope.Content() {
        Text(favorite.label)
    }
}
