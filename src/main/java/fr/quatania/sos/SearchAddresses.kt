/*
 * Runs an address search through a new SosApi on every call. Each SosApi is built from the store's
 * current API base URL, and latitude and longitude are passed through as given, even when null.
 */
package fr.quatania.sos

import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.SosApi

internal class SearchAddresses(
    private val activity: MainActivity,
) {
    suspend operator fun invoke(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): List<AddressSuggestion> =
        SosApi(
            baseUrl = activity.store.apiBaseUrl.orEmpty(),
        ).searchAddresses(
            query = query,
            latitude = latitude,
            longitude = longitude,
        )
}
