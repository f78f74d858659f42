/*
 * Marks one client notification as read on the server; on success it refreshes the notification
 * list, and on failure it shows the error in a snackbar.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.markClientNotificationReadRequest(apiBaseUrl: String, token: String, notificationId: String) {
    runCatching { SosApi(apiBaseUrl).markNotificationRead(token, notificationId) }
        .onSuccess { refreshClientNotifications(false) }
        .onFailure { snackbarHostState.showSnackbar("Lecture non synchronisee : ${it.message}") }
}
