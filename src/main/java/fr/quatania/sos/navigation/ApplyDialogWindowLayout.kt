/*
 * Makes a dialog window fill the full width, take its height from its content and anchor at the
 * top-start corner; with a null window it does nothing.
 */
package fr.quatania.sos.navigation

import android.view.Gravity
import android.view.Window
import android.view.WindowManager

class ApplyDialogWindowLayout(
    private val dialogWindow: Window?,
) : () -> Unit {
    override fun invoke() {
        val window = dialogWindow ?: return
        // The check means setLayout runs only when the width or the height differs from the wanted
        // value.
        if (window.attributes.width != WindowManager.LayoutParams.MATCH_PARENT ||
            window.attributes.height != WindowManager.LayoutParams.WRAP_CONTENT
        ) {
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
        }
        // The equality is exact, so a gravity with any extra flags set is also replaced.
        if (window.attributes.gravity != (Gravity.TOP or Gravity.START)) {
            window.setGravity(Gravity.TOP or Gravity.START)
        }
    }
}
