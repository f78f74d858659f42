/*
 * Wraps a Handler so its pending callbacks can be cancelled through a plain function reference.
 */
package fr.quatania.sos

import android.os.Handler

internal class RemoveCallbacksReference(private val handler: Handler) : (Runnable) -> Unit {
  override fun invoke(callback: Runnable) {
    handler.removeCallbacks(callback)
  }
}
