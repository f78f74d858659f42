/*
 * Starts the activity's barcode scanner and builds a fresh ScanOptions on each invocation.
 */
package fr.quatania.sos

import com.journeyapps.barcodescanner.ScanOptions

internal class ScannerLaunchAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The options accept only QR_CODE, show the localized scanner_prompt string and turn the
        // scan beep off.
        activity.scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(listOf("QR_CODE"))
                .setPrompt(activity.getString(R.string.scanner_prompt))
                .setBeepEnabled(false),
        )
    }
}
