/*
 * Makes a handler that sets the edited zone to null, then shows the editor with no zone loaded.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal fun OpenNewZoneEditor(
    editedZone: MutableState<SafeZone?>,
    showEditor: MutableState<Boolean>
): () -> Unit = {
        editedZone.value = null
        showEditor.value = true
    }
