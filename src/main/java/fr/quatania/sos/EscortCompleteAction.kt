package fr.quatania.sos

/** Action clôturant une escorte après saisie du code. */
private class EscortCompleteAction(private val activity: MainActivity) : (String) -> Boolean {
    /**
     * The Boolean result comes directly from completeEscort.
     */
    override fun invoke(safetyCode: String): Boolean = activity.completeEscort(safetyCode)
}
