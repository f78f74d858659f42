/*
 * Each call of this lambda creates a separate Compose state holding a nullable String, starting as
 * null.
 */
package fr.quatania.sos

import androidx.compose.runtime.mutableStateOf

internal val TrustedContactsPendingCall = { mutableStateOf<String?>(null) }
