/*
 * Forwards an EscortFavoriteAddress unchanged to MainActivity.saveEscortFavorite as a callback
 * object.
 */
package fr.quatania.sos

internal class SaveEscortFavorite(
    private val activity: MainActivity,
) : (EscortFavoriteAddress) -> Unit {
    override fun invoke(favorite: EscortFavoriteAddress) {
        activity.saveEscortFavorite(favorite)
    }
}
