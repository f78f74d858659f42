package fr.quatania.sos

/** Action de confirmation du code de sécurité. */
internal class SafetyCodeConfirmAction(private val activity: MainActivity) : (String) -> Boolean {
    /**
     * The Boolean result comes directly from confirmSafetyCode.
     */
    override fun invoke(safetyCode: String): Boolean = activity.confirmSafetyCode(safetyCode)
}
