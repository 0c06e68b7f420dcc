/*
 * Hosts one WebView that loads a bundled HTML page from assets and gives that page two JavaScript
 * bridges. onCreate sets up the WebView, pull-to-refresh and the ad manager before calling
 * loadUrl, so the bridges are registered before the page's scripts run. The back key goes first to
 * the page's window.__handleNativeBack function. Only when that does not report true does the
 * activity use a double-press exit check, whose state is backPressedTime. The WebView and
 * AdsManager follow the activity's pause, resume and destroy callbacks.
 */
package com.torvodex.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galdarel.GaldaRel
import com.galdarel.AdsConfig
import com.galdarel.AdsManager

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    companion object {
        private const val TAG = "TorvoDex"
        private const val BACK_PRESS_INTERVAL = 2000L
    }

    /**
     * Time of the last back press that showed the exit toast. It starts at zero, so the first
     * press always shows the toast and never exits.
     */
    private var backPressedTime: Long = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        setupWebView()
        setupSwipeRefresh()
        initAds()

        // Загружаем HTML из assets
        webView.loadUrl("file:///android_asset/index.html")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setLoadWithOverviewMode(true)
            setUseWideViewPort(true)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            defaultTextEncodingName = "utf-8"
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Clears the refresh spinner after every finished load, including reloads started
                // by the swipe gesture.
                swipeRefresh.isRefreshing = false
            }

            // Returning false lets this WebView load every navigated URL itself, instead of
            // handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Все ссылки открываем внутри WebView
                return false
            }

            override fun onReceivedSslError(view: WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) {
                // Отменяем загрузку при ошибках SSL
                Log.w(TAG, "SSL Error: ${error?.primaryError}, cancelling")
                // cancel aborts loading the resource that has the certificate error, rather than
                // proceeding with it.
                handler?.cancel()
            }
        }

        // A chrome client is needed for the WebView to show JavaScript dialogs such as alert.
        webView.webChromeClient = WebChromeClient()

        // JS -> Native мост для рекламы (window.GaldaRelNative)
        webView.addJavascriptInterface(GaldaRel(), "GaldaRelNative")

        // JS -> Native мост для общих действий (Toast, выход из приложения)
        webView.addJavascriptInterface(WebAppInterface(), "AndroidApp")
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(
            android.R.color.holo_orange_dark
        )
        // reload fetches the current page again, and onPageFinished then turns the spinner off.
        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }

        // Отключаем pull-to-refresh когда WebView можно скроллить вверх
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipeRefresh.isEnabled = scrollY == 0
        }
    }

    /**
     * Passes the ad configuration, this activity and the WebView to AdsManager;
     * interstitialCooldownMs of 180000 is three minutes.
     */
    private fun initAds() {
        val config = AdsConfig(
            appOpenId = "R-M-XXXXXXXX-1",
            interstitialId = "R-M-XXXXXXXX-2",
            rewardedId = "",
            debug = true,
            interstitialCooldownMs = 180000
        )

        // initialize must run before preloadAll, and both run before the page is loaded in
        // onCreate.
        AdsManager.initialize(this, webView, config)
        AdsManager.preloadAll()
        Log.d(TAG, "AdsManager initialized")
    }

    /**
     * evaluateJavascript is asynchronous, so the exit decision is made in the callback after this
     * method has already returned true. The callback receives the JSON encoding of the page's
     * return value, so only a literal boolean true counts as handled; a string "true" would arrive
     * with quotes and would not count.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Сначала даём странице обработать нажатие назад
            webView.evaluateJavascript(
                "(function() { return typeof window.__handleNativeBack === 'function' ? window.__handleNativeBack() : false; })()"
            ) { result ->
                val handled = result == "true"
                if (!handled) {
                    handleBackOnMainScreen()
                }
            }
            return true // всегда consume, чтобы не закрыть приложение без предупреждения
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun handleBackOnMainScreen() {
        // Example: a press at 10000 ms sets backPressedTime. A second press at 11500 ms passes
        // because 12000 > 11500, and the activity finishes. A press at 12500 ms would instead show
        // the toast again and restart the window.
        if (backPressedTime + BACK_PRESS_INTERVAL > System.currentTimeMillis()) {
            finish()
        } else {
            Toast.makeText(this, "Нажмите назад ещё раз для выхода", Toast.LENGTH_SHORT).show()
            backPressedTime = System.currentTimeMillis()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView's extra processing while the activity is not in the foreground;
        // onResume undoes this.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // AdsManager is torn down before the WebView is destroyed, because initAds handed it this
        // WebView.
        AdsManager.destroy()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * JavaScript интерфейс для общих функций приложения
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun showToast(message: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Closes the activity at once, without the double-press check used for the back key.
         */
        @JavascriptInterface
        fun exitApp() {
            runOnUiThread {
                finish()
            }
        }
    }
}
