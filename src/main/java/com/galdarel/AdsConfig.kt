package com.galdarel

/**
 * Runtime config passed in from the host app.
 *
 * Set [debug] = true during development to get logcat output under the
 * "GaldaRel" tag.
 */
data class AdsConfig(
    val rewardedId: String,
    val interstitialId: String,
    val appOpenId: String,
    val debug: Boolean = false,
    /** Milliseconds to wait for a preload before awaitReady returns false. */
    val preloadTimeoutMs: Long = 10_000L,
    /**
     * Minimum gap between consecutive interstitial calls.
     * Default: 3 minutes.
     */
    val interstitialCooldownMs: Long = 180_000L,
    /**
     * Delay before the first interstitial may be shown.
     * Default: 3 minutes (matches the main cooldown).
     */
    val interstitialInitialDelayMs: Long = 180_000L,
)
