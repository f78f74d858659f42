/*
 * Opens the system screen that asks the user to exempt this app from battery optimization, and
 * falls back to the app's details settings screen when that request cannot be launched.
 */
package fr.quatania.sos.ble.wkf300

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class IgnoreBatteryOptimizationAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val direct = runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${context.packageName}")),
            )
        }
        // Only the first launch is wrapped in runCatching, so a failure of this fallback reaches
        // the caller.
        if (direct.isFailure) {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.packageName, null)),
            )
        }
    }
}
