/*
 * Makes a handler that sets the shared section index to 0.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal fun SelectSafeZonesSection(selectedSection: MutableIntState): () -> Unit = { selectedSection.intValue = 0 }
