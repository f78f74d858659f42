/*
 * Archives one client notification through the API, then reports success or failure in a snackbar.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.archiveClientNotification(apiBaseUrl: String, token: String, notificationId: String) {
    runCatching {
        SosApi(apiBaseUrl).archiveNotification(token, notificationId)
    }.onSuccess {
        // The list is refreshed before the snackbar because showSnackbar suspends until the
        // message is dismissed.
        refreshClientNotifications(false)
        snackbarHostState.showSnackbar("Notification archivee")
    }.onFailure {
        snackbarHostState.showSnackbar("Archivage impossible : ${it.message}")
    }
}
