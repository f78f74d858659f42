package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.sendGps as sendEventGps
import java.util.Locale

internal suspend fun MainActivity.sendGpsUpdate(
    id: String,
    lat: Double,
    lon: Double,
    accuracy: Float?,
    speed: Float?,
) {
    try {
        // Throws if no base URL or token is stored; the catch turns that into a pending status
        // instead of a crash.
        val api = SosApi(store.apiBaseUrl!!)
        val token = store.mobileToken!!
        // Fixes with an accuracy of 50 m or better count as reliable
        val reliability = if (accuracy != null && accuracy <= 50) "RELIABLE" else "DEGRADED"
        val response = api.sendEventGps(lat, lon, accuracy, speed, reliability, batteryLevel(), id, token)
        // The server has ended the alert: stop reporting and ask the user to confirm safety
        if (
            response.status == "ADMIN_PURGED" ||
                response.status == "CENTER_CLOSED_PENDING_SAFETY"
        ) {
            store.pendingSafetyConfirmationType = "SOS"
            // Passing null removes every pending callback and message on handler, not only GPS
            // ones.
            handler.removeCallbacksAndMessages(null)
            stopLiveStream()
            gpsStatus = null
            sessionStatus = "Traitement centre clôturé. Confirmez votre sécurité."
            return
        }
        gpsStatus = "GPS envoye (${"%.4f".format(Locale.US, lat)}, ${"%.4f".format(Locale.US, lon)})"
    } catch (error: Exception) {
        gpsStatus = "GPS en attente: ${error.message}"
    }
}
