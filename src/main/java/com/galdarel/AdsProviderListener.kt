package com.galdarel

/**
 * Callbacks from the provider back to the bridge.
 */
interface AdsProviderListener {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: AdBridgeError)
    fun onAdShown(type: AdType)
    fun onAdClicked(type: AdType)
    fun onAdDismissed(type: AdType)
    /**
     * Show failures arrive separately from load failures, so managers can tell them apart.
     */
    fun onAdFailedToShow(type: AdType, error: AdBridgeError)

    /** Rewarded-specific: user completed the required engagement. */
    fun onRewardEarned()
}
