/*
 * Flips the shared showAllDestinations flag on each call, switching the list between its expanded
 * and reduced forms.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ShowAllToggleAction(
    private val showAllDestinations: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllDestinations.value = !showAllDestinations.value
    }
}
