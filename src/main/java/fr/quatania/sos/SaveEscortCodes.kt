/*
 * Stores the escort security and duress codes in the activity's store. It then records a SETTINGS
 * history entry.
 */
package fr.quatania.sos

internal class SaveEscortCodes(
    private val activity: MainActivity,
) : (String, String) -> Unit {
    override fun invoke(
        securityCode: String,
        duressCode: String,
    ) {
        activity.store.escortSecurityCode = securityCode
        activity.store.escortDuressCode = duressCode
        activity.recordHistory("SETTINGS", "Codes de securite mis a jour")
    }
}
