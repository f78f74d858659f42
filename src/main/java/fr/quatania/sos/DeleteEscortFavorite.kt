/*
 * Forwards a favorite's key to MainActivity.deleteEscortFavorite as a callback object.
 */
package fr.quatania.sos

internal class DeleteEscortFavorite(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(key: String) {
        activity.deleteEscortFavorite(key)
    }
}
