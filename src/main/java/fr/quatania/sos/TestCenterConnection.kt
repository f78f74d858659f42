/*
 * Tests the center connection with the stored API base URL, or with a fixed fallback URL when none
 * is stored.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.testCenterConnection(): Boolean = SosApi(
    store.apiBaseUrl ?: "https://center.example",
).testCenterConnection()
