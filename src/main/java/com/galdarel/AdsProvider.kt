package com.galdarel

import android.app.Activity

/**
 * Abstraction over the concrete ads SDK.
 *
 * Contract between [AdTypeManager] subclasses and the provider:
 *   - preloadXxx() requests a fresh ad.
 *   - isXxxReady() returns true once a preload has succeeded and not been
 *     consumed via showXxx().
 *   - showXxx() must only be called when isXxxReady() is true.
 */
interface AdsProvider {

    /**
     * The listener receives every load, show and reward callback for all three ad types.
     */
    fun initialize(activity: Activity, config: AdsConfig, listener: AdsProviderListener)

    // ─── Rewarded ─────────────────────────────────────────
    fun preloadRewarded()
    fun isRewardedReady(): Boolean
    /**
     * Only call after isRewardedReady() returns true; a successful show consumes the loaded ad.
     */
    fun showRewarded(activity: Activity)

    // ─── Interstitial ─────────────────────────────────────
    fun preloadInterstitial()
    fun isInterstitialReady(): Boolean
    fun showInterstitial(activity: Activity)

    // ─── App Open ─────────────────────────────────────────
    fun preloadAppOpen()
    fun isAppOpenReady(): Boolean
    fun showAppOpen(activity: Activity)

    /** Release SDK resources. */
    fun destroy()
}
