/*
 * Checks MainActivity under Robolectric through its WebView and SwipeRefreshLayout: start-up
 * settings and bridges, pull-to-refresh, the two-press back exit, the page's toast and exit calls,
 * ads tied to the activity's lifetime, and SSL errors. JUnit builds a new instance for each test,
 * so each test gets a new activity, destroyed afterwards unless the test already did.
 */
package com.torvodex.app

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galdarel.AdsManager
import com.galdarel.GaldaRel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

    @After
    fun tearDown() {
        // Skips a second destroy for tests that destroyed the controller themselves.
        if (!activity.isDestroyed) controller.destroy()
    }

    @Test
    fun startOpensTheBundledPageWithItsBridgesAndAds() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("GaldaRelNative") is GaldaRel)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidApp") is MainActivity.WebAppInterface)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("index.html").bufferedReader().readText().contains("window.Ads"))
        assertTrue(AdsManager.isInterstitialReady())
        assertTrue(AdsManager.isAppOpenReady())
    }

    @Test
    fun pullReloadsOnlyAtTheTopAndThePageFinishingStopsTheSpinner() {
        // Scrolled to 300 px the refresh layout is disabled and a pull reloads nothing; back at 0
        // it is enabled and one pull reloads once.
        webView.scrollTo(0, 300)
        assertFalse(swipeRefresh.isEnabled)
        pull()
        assertEquals(0, shadowOf(webView).reloadInvocations)

        webView.scrollTo(0, 0)
        assertTrue(swipeRefresh.isEnabled)
        pull()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(swipeRefresh.isRefreshing)

        // The spinner stops only when the page reports it has finished, not when reload is called.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/index.html")
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Test
    fun backAsksThePageThenNeedsASecondPressToExit() {
        // An answer of "true" means the page handled back and nothing is shown; "false" shows the
        // exit warning without finishing; a second press soon after finishes the activity.
        pressBack("true")
        assertNull(ShadowToast.getTextOfLatestToast())

        pressBack("false")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.__handleNativeBack"))
        assertEquals("Нажмите назад ещё раз для выхода", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        pressBack("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSecondBackPressAfterTheIntervalWarnsAgain() {
        pressBack("false")
        // Waiting 2100 ms outlasts the exit interval, so the second press warns again instead of
        // exiting.
        Thread.sleep(2100)
        pressBack("false")
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun thePageShowsToastsAndExits() {
        val app = shadowOf(webView).getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface
        app.showToast("Привет")
        // The toast and the exit show only after the main looper is idled, so both take effect
        // through queued tasks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Привет", ShadowToast.getTextOfLatestToast())

        app.exitApp()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyingTheActivityStopsTheAdsAndANewOneStartsThemAgain() {
        // A new MainActivity starts the ads again and is destroyed so it doesn't outlive the test.
        controller.destroy()
        assertFalse(AdsManager.isAppOpenReady())

        val next = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(AdsManager.isAppOpenReady())
        next.destroy()
    }

    @Test
    fun anSslErrorCancelsTheLoad() {
        var cancelled = false
        var proceeded = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() { proceeded = true }
        }
        val error = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.org")
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        assertTrue(cancelled)
        assertFalse(proceeded)
    }

    private fun pressBack(pageAnswer: String) {
        // Feeds the page's answer to the callback of the last evaluated script, the back query.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    private fun pull() {
        // A single drag from y=10 to y=400, long enough for the refresh layout to treat it as a
        // pull.
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 400f)) {
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
    }
}
