/*
 * Handler that opens the system location settings screen, or this app's details screen when no
 * activity handles that intent.
 */
package fr.quatania.sos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

private class OpenLocationSettings(
    private val protectionContext: Context
) : () -> Unit {
    override fun invoke() {
        try {
            protectionContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            protectionContext.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${protectionContext.packageName}")
                )
            )
        }
    }
}
