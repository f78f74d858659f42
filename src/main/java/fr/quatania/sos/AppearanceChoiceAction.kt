/*
 * Applies a chosen appearance by updating the shared Compose state and saving its enum name under
 * the "mode" preference key.
 */
package fr.quatania.sos

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/** Action sélectionnant le mode visuel courant. */
private class AppearanceChoiceAction(
    private val preferences: SharedPreferences,
    private val appearanceState: MutableState<AppAppearance>,
) : (AppAppearance) -> Unit {
    override fun invoke(choice: AppAppearance) {
        appearanceState.value = choice
        // Saved as the enum constant's name; apply() writes to disk asynchronously.
        preferences.edit().putString("mode", choice.name).apply()
    }
}
