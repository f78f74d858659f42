/*
 * Forwards each draft edit cut to its first 500 characters; shorter text passes unchanged.
 */
package fr.quatania.sos

internal class DraftLimitHandler(
    private val onDraftChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(value: String) {
        onDraftChange(value.take(500))
    }
}
