/*
 * Wraps single Android platform calls in @JvmStatic functions so Java code can call them as static
 * methods: building a RenderNode, LocaleList or EditorBoundsInfo.Builder, casting untyped objects
 * to platform listener and callback types, reading a dialog's back dispatcher, and setting two
 * layout or editor fields. Each function is independent, with no shared state or required call
 * order.
 */
package androidx.activity

import android.graphics.RenderNode
import android.os.LocaleList
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.inputmethod.EditorInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.Locale

object ComponentDialogPlatformCalls {
    @JvmStatic
    fun createRenderNode(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun createLocaleList(locales: Array<out Locale>): LocaleList {
        // The spread passes the array elements as varargs. An empty array gives an empty
        // LocaleList, and duplicate locales make the constructor throw IllegalArgumentException.
        return LocaleList(*locales)
    }

    @JvmStatic
    fun asWindowInsetsAnimationControlListener(listener: Any): WindowInsetsAnimationControlListener {
        // An object that does not implement the interface throws ClassCastException here. The
        // other as* functions cast the same way.
        return listener as WindowInsetsAnimationControlListener
    }

    @JvmStatic
    fun asAccessibilityServicesStateChangeListener(listener: Any): AccessibilityManager.AccessibilityServicesStateChangeListener {
        return listener as AccessibilityManager.AccessibilityServicesStateChangeListener
    }

    @JvmStatic
    fun createEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun asOnBackInvokedCallback(callback: Any): OnBackInvokedCallback {
        return callback as OnBackInvokedCallback
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(
        activity: ComponentDialog
    ): OnBackInvokedDispatcher {
        return activity.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(attrs: WindowManager.LayoutParams, mode: Int) {
        attrs.layoutInDisplayCutoutMode = mode
    }

    @JvmStatic
    fun setHintLocales(info: EditorInfo, localeList: LocaleList?) {
        // Passing null leaves the editor with no hint locales.
        info.hintLocales = localeList
    }
}
