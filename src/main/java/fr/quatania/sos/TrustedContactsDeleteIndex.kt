/*
 * Each call of this lambda creates a new Compose integer state, starting at -1.
 */
package fr.quatania.sos

import androidx.compose.runtime.mutableIntStateOf

internal val TrustedContactsDeleteIndex = { mutableIntStateOf(-1) }
