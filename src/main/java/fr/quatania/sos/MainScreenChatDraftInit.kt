/*
 * Each call returns a new MutableState holding an empty string, so separate callers never share
 * one draft.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MainScreenChatDraftInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
