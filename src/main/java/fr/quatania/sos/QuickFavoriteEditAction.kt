/*
 * Edit callback for one favorite row, which forwards that row's favorite to the supplied
 * onFavoriteEdit handler.
 */
package fr.quatania.sos

internal class QuickFavoriteEditAction(
    private val onFavoriteEdit: (EscortFavoriteAddress) -> Unit,
    private val favorite: EscortFavoriteAddress
) : () -> Unit {
    override fun invoke() {
        onFavoriteEdit(favorite)
    }
}
