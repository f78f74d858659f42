/*
 * Each call of this lambda creates a separate Compose integer state, starting at -2.
 */
package fr.quatania.sos

import androidx.compose.runtime.mutableIntStateOf

internal val TrustedContactsEditing = { mutableIntStateOf(-2) }
