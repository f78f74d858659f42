/*
 * Sends the draft text captured when the instance was built, then resets the draft to empty. Edits
 * made after construction are not what gets sent.
 */
package fr.quatania.sos

internal class SendAndClearDraft(
    private val onSend: (String) -> Unit,
    private val draft: String,
    private val onDraftChange: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSend(draft)
        onDraftChange("")
    }
}
