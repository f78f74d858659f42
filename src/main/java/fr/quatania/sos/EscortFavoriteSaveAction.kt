/*
 * Builds a favorite address from the current form states and hands it to the save callback.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

import java.util.UUID

internal class EscortFavoriteSaveAction(
    private val onFavoriteSave: (EscortFavoriteAddress) -> Unit,
    private val destinationLatDelegate: MutableState<String>,
    private val destinationLngDelegate: MutableState<String>,
    private val labelDelegate: MutableState<String>,
    private val addressDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Accepts a decimal comma; nothing is saved unless both coordinates parse
        val latitude = destinationLatDelegate.value.replace(',', '.').toDoubleOrNull() ?: return
        // For example, "2,35" parses to 2.35, while an empty or non-numeric field stops the save.
        val longitude = destinationLngDelegate.value.replace(',', '.').toDoubleOrNull() ?: return
        // Each save draws a fresh random UUID, so saving the same place twice gives two favorites;
        // label and address lose surrounding whitespace.
        onFavoriteSave(
            EscortFavoriteAddress(
                id = UUID.randomUUID().toString(),
                label = labelDelegate.value.trim(),
                address = addressDelegate.value.trim(),
                latitude = latitude,
                longitude = longitude,
            ),
        )
    }
}
