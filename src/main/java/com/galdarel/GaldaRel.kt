package com.galdarel

import android.webkit.JavascriptInterface

/**
 * The @JavascriptInterface-annotated class exposed to the WebView.
 *
 * Every method here MUST:
 *   1. Be annotated with @JavascriptInterface
 *   2. Accept only primitives / String (WebView serializes across the bridge)
 *
 * The actual dispatch logic lives in AdsManager; this class is a thin shim.
 */
class GaldaRel {

    // ─── Fire-and-forget ────────────────────────────────────

    @JavascriptInterface
    fun showRewarded(callId: String) = AdsManager.showRewarded(callId)

    /**
     * Every exposed method needs this annotation; without it the WebView does not expose the
     * method to JS.
     */
    @JavascriptInterface
    fun showInterstitial(callId: String) = AdsManager.showInterstitial(callId)

    @JavascriptInterface
    fun showAppOpen(callId: String) = AdsManager.showAppOpen(callId)

    @JavascriptInterface
    fun preloadAll() = AdsManager.preloadAll()

    // ─── State queries (synchronous) ───

    @JavascriptInterface
    fun isRewardedReady(): Boolean = AdsManager.isRewardedReady()

    /**
     * For the page these calls are synchronous: the Boolean comes back directly as the JS call's
     * value.
     */
    @JavascriptInterface
    fun isInterstitialReady(): Boolean = AdsManager.isInterstitialReady()

    @JavascriptInterface
    fun isAppOpenReady(): Boolean = AdsManager.isAppOpenReady()
}
