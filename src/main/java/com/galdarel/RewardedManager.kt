package com.galdarel

/**
 * Rewarded ad manager. Tracks reward-earned state during a show sequence.
 */
class RewardedManager(
    private val provider: AdsProvider,
    preloadTimeoutMs: Long,
) : AdTypeManager(AdType.REWARDED, preloadTimeoutMs) {

    /**
     * Set to true by [markRewardEarned], cleared by [resetReward].
     */
    @Volatile
    var rewardEarned: Boolean = false
        private set

    override fun requestLoad() {
        provider.preloadRewarded()
    }

    /**
     * Nothing in this class clears the flag on load or show; resetReward must run before each
     * show.
     */
    fun markRewardEarned() {
        rewardEarned = true
    }

    fun resetReward() {
        rewardEarned = false
    }
}
