/*
 * Composes the list of favorite destination rows inside a column, with dividers between rows, and
 * wires each row's start, edit, pin and delete callbacks. pendingFavoriteId and pendingDelete are
 * shared states. The start action writes the id of the favorite being launched, which shows
 * progress on that row and disables starting from every row. The delete action records the
 * favorite awaiting deletion.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QuickFavoriteListContent(
    private val visibleFavorites: List<EscortFavoriteAddress>,
    private val isActivated: Boolean,
    private val startInProgress: Boolean,
    private val onStart: (EscortDraft) -> Unit,
    private val onFavoriteEdit: (EscortFavoriteAddress) -> Unit,
    private val onFavoritePin: (EscortFavoriteAddress) -> Unit,
    private val pendingFavoriteId: MutableState<String?>,
    private val pendingDelete: MutableState<EscortFavoriteAddress?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        visibleFavorites.forEachIndexed { index, favorite ->
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = quickPanelBorder
                )
            }
            // Keying by id keeps each row's remembered actions with its favorite when the list is
            // reordered or filtered.
            key(favorite.id) {
                val pending = pendingFavoriteId.value == favorite.id
                // enabled requires activation, no running start and no pending favorite, while
                // actionEnabled depends only on startInProgress.
                QuickFavoriteRow(
                    favorite = favorite,
                    inProgress = pending,
                    enabled = isActivated &&
                        !startInProgress &&
                        pendingFavoriteId.value == null,
                    actionEnabled = !startInProgress,
                    onStart = remember(favorite, onStart) {
                        QuickFavoriteStartAction(favorite, onStart, pendingFavoriteId)
                    },
                    onEdit = remember(onFavoriteEdit, favorite) {
                        QuickFavoriteEditAction(onFavoriteEdit, favorite)
                    },
                    onPin = remember(onFavoritePin, favorite) {
                        QuickFavoritePinAction(onFavoritePin, favorite)
                    },
                    onDelete = remember(favorite) {
                        QuickFavoriteDeleteAction(favorite, pendingDelete)
                    }
                )
            }
        }
    }
}
