/*
 * Forwards the contacts JSON string unchanged to MainActivity.saveContacts as a callback.
 */
package fr.quatania.sos

internal class SaveContacts(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(contactsJson: String) {
        activity.saveContacts(contactsJson)
    }
}
