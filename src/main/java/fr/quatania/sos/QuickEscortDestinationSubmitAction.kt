/*
 * Builds an escort draft from the picked coordinates and the label and address fields, then passes
 * it to onStart. If either coordinate is null, the call does nothing.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

/** Démarre l'escorte vers la destination choisie ; sans libellé saisi, il est déduit de l'adresse. */
internal class QuickEscortDestinationSubmitAction(
    private val selectedLat: Double?,
    private val selectedLng: Double?,
    private val onStart: (EscortDraft) -> Unit,
    private val favoriteLabel: MutableState<String>,
    private val address: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (selectedLat != null && selectedLng != null) {
            // The label is chosen in this order: the trimmed favorite label, or else one derived
            // from the address. For example, a label of only spaces falls back to the address.
            val label = favoriteLabel.value.trim().ifBlank { quickDestinationLabel(address.value) }
            onStart(
                EscortDraft(
                    destinationType = quickInferDestinationType(label),
                    destinationLabel = label,
                    destinationAddress = address.value.trim(),
                    destinationLat = selectedLat,
                    destinationLng = selectedLng,
                    safetyMarginMinutes = 10
                )
            )
        }
    }
}
