/*
 * Builds a zone's dropdown menu items; each item calls close, then stores the zone in a
 * caller-owned state that drives a preview, editor or deletion prompt.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

@Composable
internal fun ColumnScope.ReperesMenuContent(
    zone: SafeZone,
    syncing: Boolean,
    preview: MutableState<SafeZone?>,
    editedZone: MutableState<SafeZone?>,
    showEditor: MutableState<Boolean>,
    pendingDeletion: MutableState<SafeZone?>,
    close: () -> Unit
) {
    // Preview stays enabled while syncing, unlike the items below.
    DropdownMenuItem(text = { Text("Voir sur carte") }, onClick = {
        close()
        preview.value = zone
    })
    // System-managed zones and zones without delete rights can only be previewed
    if (zone.canDelete && !zone.systemManaged) {
        // Editing sets both editedZone and showEditor.
        DropdownMenuItem(text = { Text("Modifier") }, onClick = {
            close()
            editedZone.value = zone
            showEditor.value = true
        }, enabled = !syncing)
        // Only marks the zone as pending; no deletion happens here.
        DropdownMenuItem(text = { Text("Sup.", color = deleteRed) }, onClick = {
            close()
            pendingDeletion.value = zone
        }, enabled = !syncing)
    }
}
