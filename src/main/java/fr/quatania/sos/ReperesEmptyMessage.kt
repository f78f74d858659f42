/*
 * Renders a padded, soft-coloured placeholder text inside a column when there are no safe places
 * to list.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ReperesEmptyMessage(syncing: Boolean) {
    // The syncing flag selects the loading text over the empty-list text.
    Text(
        if (syncing) "Chargement des lieux sûrs…" else "Aucun lieu sûr enregistré.",
        modifier = Modifier.padding(14.dp),
        color = textSoft
    )
}
