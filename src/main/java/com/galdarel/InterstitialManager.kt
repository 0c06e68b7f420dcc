package com.galdarel

/**
 * Interstitial manager. Stateless beyond what AdTypeManager tracks.
 */
class InterstitialManager(
    private val provider: AdsProvider,
    preloadTimeoutMs: Long,
) : AdTypeManager(AdType.INTERSTITIAL, preloadTimeoutMs) {

    /**
     * Only triggers the provider load; interstitial cooldowns are not enforced here.
     */
    override fun requestLoad() {
        provider.preloadInterstitial()
    }
}
