/*
 * Drives the JavaScript ad bridge under Robolectric and checks it only through the scripts
 * evaluated in the WebView, each an _emit of an event or a _resolve of a call id with a JSON
 * result. Tests either start MainActivity with its own setup or call initialize with a test config
 * and, optionally, ManualProvider, whose ads move only when the test reports it. AdsManager is
 * global, so initialize destroys it first and tearDown destroys it after every test.
 */
package com.galdarel

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.torvodex.app.MainActivity
import com.torvodex.app.R
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsBridgeTest {

    /**
     * Zero cooldown and zero initial delay let an interstitial show at once in tests that don't
     * exercise timing.
     */
    private val allIds = AdsConfig(
        rewardedId = "R-M-1-1",
        interstitialId = "R-M-1-2",
        appOpenId = "R-M-1-3",
        interstitialCooldownMs = 0,
        interstitialInitialDelayMs = 0,
    )

    @After
    fun tearDown() {
        AdsManager.destroy()
    }

    @Test
    fun rewardedGrantsTheRewardAndFailsWithMainActivitysEmptyId() {
        // Through MainActivity the rewarded show fails with UNKNOWN, emitting reward_failed and
        // resolving without a reward; with allIds the same call earns the reward.
        val (page, webView) = startMainActivity()
        page.showRewarded("main-1")
        assertEquals(
            listOf(
                emit("reward_failed", """{"error":"UNKNOWN"}"""),
                resolve("main-1", """{"success":false,"reward":false,"error":"UNKNOWN"}"""),
            ),
            scripts(webView),
        )

        val adsWebView = initialize(allIds)
        // A new GaldaRel reaches the global AdsManager, so its scripts go to the WebView given to
        // the latest initialize.
        GaldaRel().showRewarded("r-1")
        assertEquals(
            listOf(emit("reward"), emit("reward_closed"), resolve("r-1", """{"success":true,"reward":true}""")),
            scripts(adsWebView),
        )
    }

    @Test
    fun interstitialWaitsOutTheInitialDelayAndTheCooldown() {
        val (page, mainWebView) = startMainActivity()
        page.showInterstitial("main-1")
        assertEquals(listOf(resolve("main-1", """{"success":false,"error":"COOLDOWN"}""")), scripts(mainWebView))
        AdsManager.destroy()

        // With a 1000 ms delay and a 1000 ms cooldown, i-1 at about 0 ms is refused, i-2 after
        // 1100 ms shows, i-3 right after it is refused by the cooldown, and i-4 1100 ms later
        // shows again.
        val webView = initialize(allIds.copy(interstitialCooldownMs = 1000, interstitialInitialDelayMs = 1000))
        val page2 = GaldaRel()
        page2.showInterstitial("i-1")
        assertEquals(listOf(resolve("i-1", """{"success":false,"error":"COOLDOWN"}""")), scripts(webView))

        Thread.sleep(1100)
        page2.showInterstitial("i-2")
        assertEquals(listOf(emit("interstitial_closed"), resolve("i-2", """{"success":true}""")), scripts(webView))
        page2.showInterstitial("i-3")
        assertEquals(listOf(resolve("i-3", """{"success":false,"error":"COOLDOWN"}""")), scripts(webView))

        Thread.sleep(1100)
        page2.showInterstitial("i-4")
        assertEquals(listOf(emit("interstitial_closed"), resolve("i-4", """{"success":true}""")), scripts(webView))
    }

    @Test
    fun appOpenShowsAndCloses() {
        val (page, webView) = startMainActivity()
        page.showAppOpen("a-1")
        assertEquals(listOf(emit("appopen_closed"), resolve("a-1", """{"success":true}""")), scripts(webView))
    }

    @Test
    fun readinessFollowsTheManagers() {
        val (page, webView) = startMainActivity()
        // With AdsManager destroyed, preloadAll and the readiness checks report false instead of
        // throwing.
        AdsManager.destroy()
        page.preloadAll()
        assertFalse(page.isRewardedReady() || page.isInterstitialReady() || page.isAppOpenReady())

        initialize(allIds)
        assertTrue(page.isRewardedReady() && page.isInterstitialReady() && page.isAppOpenReady())

        // Right after the show, the app-open ad is not ready; running the main looper's queued
        // tasks makes it ready again.
        page.showAppOpen("a-1")
        assertFalse(page.isAppOpenReady())
        scripts(webView)
        assertTrue(page.isAppOpenReady())
    }

    @Test
    fun aShowIsRefusedWhileAnotherHoldsTheLockOrBeforeInitialize() {
        // ManualProvider never reports an interstitial load, so i-1 stays waiting and a-1 is
        // refused with NOT_READY.
        val webView = initialize(allIds, ManualProvider())
        AdsManager.showInterstitial("i-1")
        AdsManager.showAppOpen("a-1")
        assertEquals(listOf(resolve("a-1", """{"success":false,"error":"NOT_READY"}""")), scripts(webView))
        // The waiting show gets its ad and keeps the lock until that ad is dismissed.
        AdsManager.onAdLoaded(AdType.INTERSTITIAL)
        AdsManager.showAppOpen("a-2")
        // Until the interstitial is dismissed a-2 is refused as well, and only then does i-1
        // resolve.
        AdsManager.onAdDismissed(AdType.INTERSTITIAL)
        assertEquals(
            listOf(
                resolve("a-2", """{"success":false,"error":"NOT_READY"}"""),
                emit("interstitial_closed"),
                resolve("i-1", """{"success":true}"""),
            ),
            scripts(webView),
        )

        AdsManager.destroy()
        // After destroy a show is refused with INTERNAL, and the refusal still reaches the
        // previously initialized WebView.
        AdsManager.showRewarded("r-1")
        assertEquals(listOf(resolve("r-1", """{"success":false,"reward":false,"error":"INTERNAL"}""")), scripts(webView))
    }

    @Test
    fun eachShowStartsWithoutARewardAndResolvesItsCallOnce() {
        // Callbacks are reported by hand. The reward from r-1 must not carry into r-2. A failed
        // show resolves a-1 once, so the later dismissal only emits appopen_closed.
        val webView = initialize(allIds, ManualProvider())
        AdsManager.preloadAll()
        AdsManager.showRewarded("r-1")
        AdsManager.onRewardEarned()
        AdsManager.onAdDismissed(AdType.REWARDED)
        AdsManager.showRewarded("r-2")
        AdsManager.onAdDismissed(AdType.REWARDED)
        AdsManager.showAppOpen("a-1")
        AdsManager.onAdFailedToShow(AdType.APP_OPEN, AdBridgeError.NETWORK)
        AdsManager.onAdDismissed(AdType.APP_OPEN)
        assertEquals(
            listOf(
                emit("reward"), emit("reward_closed"), resolve("r-1", """{"success":true,"reward":true}"""),
                emit("reward_closed"), resolve("r-2", """{"success":true,"reward":false}"""),
                emit("appopen_failed", """{"error":"NETWORK"}"""),
                resolve("a-1", """{"success":false,"error":"NETWORK"}"""),
                emit("appopen_closed"),
            ),
            scripts(webView),
        )
    }

    @Test
    fun providerMapsLoadAndShowErrors() {
        val provider = YandexAdsProvider()
        // The mappers are private, so reflection reaches them; each case gives the load result
        // first and the show result second, and only "No fill" differs, since show maps it to
        // UNKNOWN.
        val mapLoad = YandexAdsProvider::class.java.getDeclaredMethod("mapRequestError", AdRequestError::class.java)
        val mapShow = YandexAdsProvider::class.java.getDeclaredMethod("mapShowError", AdError::class.java)
        mapLoad.isAccessible = true
        mapShow.isAccessible = true
        val cases = mapOf(
            "No fill" to listOf(AdBridgeError.NO_FILL, AdBridgeError.UNKNOWN),
            "Network timeout" to listOf(AdBridgeError.NETWORK, AdBridgeError.NETWORK),
            "Request timeout" to listOf(AdBridgeError.TIMEOUT, AdBridgeError.TIMEOUT),
            "Internal error" to listOf(AdBridgeError.INTERNAL, AdBridgeError.INTERNAL),
            "Something else" to listOf(AdBridgeError.UNKNOWN, AdBridgeError.UNKNOWN),
        )
        for ((description, expected) in cases) {
            assertEquals(description, expected[0], mapLoad.invoke(provider, AdRequestError(description)))
            assertEquals(description, expected[1], mapShow.invoke(provider, AdError(description)))
        }
    }

    @Test
    fun callIdsAreEscapedInTheScript() {
        val webView = initialize(allIds)
        // The quote and backslash in the id must be backslash-escaped so it stays one
        // single-quoted JavaScript string.
        JsMessenger(webView, false).resolveCall("it's \\ here", "{}")
        assertEquals(listOf("window.Ads && window.Ads._resolve('it\\'s \\\\ here', {});"), scripts(webView))
    }

    /** An ads provider whose loads and shows only happen when the test reports them. */
    private class ManualProvider : AdsProvider {
        override fun initialize(activity: Activity, config: AdsConfig, listener: AdsProviderListener) {}
        /**
         * Rewarded and app-open loads are reported at once on preload; the interstitial never
         * reports a load, so its show keeps waiting.
         */
        override fun preloadRewarded() = AdsManager.onAdLoaded(AdType.REWARDED)
        override fun isRewardedReady() = true
        override fun showRewarded(activity: Activity) {}
        override fun preloadInterstitial() {}
        override fun isInterstitialReady() = false
        override fun showInterstitial(activity: Activity) {}
        override fun preloadAppOpen() = AdsManager.onAdLoaded(AdType.APP_OPEN)
        override fun isAppOpenReady() = true
        override fun showAppOpen(activity: Activity) {}
        override fun destroy() {}
    }

    private fun startMainActivity(): Pair<GaldaRel, WebView> {
        // The first scripts call drains start-up scripts so a test sees only its own.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        scripts(webView)
        return shadowOf(webView).getJavascriptInterface("GaldaRelNative") as GaldaRel to webView
    }

    private fun initialize(config: AdsConfig, provider: AdsProvider = YandexAdsProvider()): WebView {
        // AdsManager is destroyed first so each initialize starts fresh, even after
        // startMainActivity.
        AdsManager.destroy()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        AdsManager.initialize(activity, webView, config, provider)
        scripts(webView)
        return webView
    }

    /** Runs the main thread's queue and returns each script it gave the WebView, in order. */
    private fun scripts(webView: WebView): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        // Compared by identity, so a repeated script counts again when it is a new string
        // instance; only the last script after each task is seen, so a task that evaluates two
        // scripts records just the second.
        var last = shadowOf(webView).lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script !== last) scripts.add(script)
            last = script
        }
        return scripts
    }

    /**
     * data defaults to the literal null for events without a payload.
     */
    private fun emit(event: String, data: String = "null") = "window.Ads && window.Ads._emit('$event', $data);"

    private fun resolve(callId: String, result: String) = "window.Ads && window.Ads._resolve('$callId', $result);"
}
