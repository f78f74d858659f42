/*
 * Forwards deletion of one favorite to the callback, passing only its id.
 */
package fr.quatania.sos

private class EscortFavoriteDeleteAction(
    private val onFavoriteDelete: (String) -> Unit,
    private val favorite: EscortFavoriteAddress,
) : () -> Unit {
    override fun invoke() = onFavoriteDelete(favorite.id)
}
