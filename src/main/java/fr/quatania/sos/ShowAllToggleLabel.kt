/*
 * Composes the label of the show-all toggle from the shared flag. When the list is expanded, it
 * offers to reduce the list. Otherwise it offers to show all favorites with their count, so seven
 * favorites read "Voir les 7 destinations".
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShowAllToggleLabel(
    private val sortedFavorites: List<EscortFavoriteAddress>,
    private val showAllDestinations: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (showAllDestinations.value) {
                "Réduire la liste"
            } else {
                "Voir les ${sortedFavorites.size} destinations"
            }
        )
    }
}
