/*
 * Fetches navigation data for an escort through SosApi. The data is returned only if the store's
 * active escort and event ids match before and after the suspending request.
 */
package fr.quatania.sos

import fr.quatania.sos.navigation.EscortNavigationData
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.fetchEscortNavigation as fetchMapContext

internal class FetchEscortNavigation(
    private val activity: MainActivity,
    private val escortMapApi: SosApi?,
) {
    suspend operator fun invoke(escortId: String): EscortNavigationData {
        check(activity.store.activeEscortId == escortId) { "Escorte terminée" }
        val eventId =
            checkNotNull(activity.store.activeEventId) { "Événement indisponible" }
        // If escortMapApi or the mobile token is null, checkNotNull throws IllegalStateException
        // before any request is sent.
        val navigation =
            checkNotNull(escortMapApi).fetchMapContext(eventId, checkNotNull(activity.store.mobileToken))
        // The escort may have ended or changed while the request was running.
        check(activity.store.activeEscortId == escortId && activity.store.activeEventId == eventId) {
            "Escorte modifiée"
        }
        return navigation
    }
}
