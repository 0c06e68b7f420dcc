package com.torvodex.app

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does (MainActivity created, started, resumed) under Robolectric and
 * prints what it shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        println("Loaded URL: ${webView.lastLoadedUrl}")
        for (name in listOf("GaldaRelNative", "AndroidApp")) {
            println("JS interface $name: ${webView.getJavascriptInterface(name)?.javaClass?.name}")
        }
    }
}
