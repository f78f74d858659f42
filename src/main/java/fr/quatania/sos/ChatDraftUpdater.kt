/*
 * Writes each new draft string into shared Compose state, so every reader of that state
 * recomposes.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ChatDraftUpdater(
    private val chatDraft: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        chatDraft.value = value
    }
}
