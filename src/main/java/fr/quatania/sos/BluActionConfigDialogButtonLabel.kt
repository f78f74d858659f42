/*
 * Renders a fixed label as plain Text inside a Row, for use as button content.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BluActionConfigDialogButtonLabel(private val label: String) {
    @Composable
    fun RowScope.Content() {
        Text(label)
    }
}
