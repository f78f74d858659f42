package fr.quatania.sos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the restart alarm that SosServiceRestarter sets: starts the protection services again
 * with the reason the alarm carries.
 */
class SosServiceRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SosServiceRestarter.startNow(context, SosServiceRestarter.reason(intent))
    }
}
