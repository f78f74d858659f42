/*
 * Makes a handler that sets the shared section index to 1.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal fun SelectTrustedContactsSection(selectedSection: MutableIntState): () -> Unit = { selectedSection.intValue = 1 }
