package com.galdarel

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Bridges the Kotlin side back into the WebView's JS context via evaluateJavascript.
 *
 * All calls are marshaled onto the main thread because evaluateJavascript
 * requires it. The WebView is held weakly so a torn-down WebView doesn't
 * leak through the messenger.
 */
class JsMessenger(webView: WebView, private val debug: Boolean) {

    private val webViewRef = WeakReference(webView)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Resolve a pending call by its [callId] with a JSON-encoded [resultJson]
     * by calling `window.Ads._resolve(callId, payload)`.
     */
    fun resolveCall(callId: String, resultJson: String) {
        // Escaping keeps a quote or backslash in callId from ending the single-quoted JS literal
        // early.
        val safeCallId = escape(callId)
        // resultJson must already be a valid JSON literal — it is inserted as is.
        val script = "window.Ads && window.Ads._resolve('$safeCallId', $resultJson);"
        eval(script)
    }

    /**
     * Emit a fire-and-forget event to the JS side via `window.Ads._emit(name, payload)`.
     */
    fun emit(event: String, dataJson: String = "null") {
        val safeEvent = escape(event)
        // dataJson is inserted unescaped, so it must already be valid JSON; the default "null"
        // sends no payload.
        val script = "window.Ads && window.Ads._emit('$safeEvent', $dataJson);"
        eval(script)
    }

    private fun eval(script: String) {
        // This check only avoids queuing work; the WebView can still be collected before the
        // posted block runs, hence the second check.
        if (webViewRef.get() == null) {
            log("evaluateJavascript skipped — WebView is gone: $script")
            return
        }
        mainHandler.post {
            val webView = webViewRef.get() ?: return@post
            webView.evaluateJavascript(script, null)
        }
    }

    /** Minimal escaping for single-quoted JS string literals. */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    private fun log(message: String) {
        if (debug) Log.d(TAG, message)
    }

    private companion object {
        const val TAG = "GaldaRel"
    }
}
