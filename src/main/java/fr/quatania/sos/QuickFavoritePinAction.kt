/*
 * Pin callback for one favorite row, which forwards that row's favorite to the supplied
 * onFavoritePin handler.
 */
package fr.quatania.sos

internal class QuickFavoritePinAction(
    private val onFavoritePin: (EscortFavoriteAddress) -> Unit,
    private val favorite: EscortFavoriteAddress
) : () -> Unit {
    override fun invoke() {
        onFavoritePin(favorite)
    }
}
