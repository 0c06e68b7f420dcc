package com.galdarel

/**
 * App-open manager. Same shape as the others.
 */
class AppOpenManager(
    private val provider: AdsProvider,
    preloadTimeoutMs: Long,
) : AdTypeManager(AdType.APP_OPEN, preloadTimeoutMs) {

    /**
     * Only requests the load; the result arrives later via onLoaded or onLoadFailed.
     */
    override fun requestLoad() {
        provider.preloadAppOpen()
    }
}
