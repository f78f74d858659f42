/*
 * Adapts MainActivity.startEscort into a function value that takes an escort draft.
 */
package fr.quatania.sos

/** Action démarrant une escorte. */
private class EscortStartAction(private val activity: MainActivity) : (EscortDraft) -> Unit {
    override fun invoke(draft: EscortDraft) = activity.startEscort(draft)
}
