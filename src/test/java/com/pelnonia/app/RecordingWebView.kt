/*
 * Shadows WebView so tests can read, in call order, every script the app passes to
 * evaluateJavascript.
 */
package com.pelnonia.app

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Test helper: Robolectric's WebView, keeping every script that the app evaluates, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object {
        /**
         * Shared by every WebView instance and never cleared here, so a reader clears it first, as
         * UpdateTest does.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
