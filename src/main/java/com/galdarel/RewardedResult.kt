package com.galdarel

/**
 * Result of a showRewarded() call, surfaced to the web side.
 *
 * [reward] is true only when the user earned the reward.
 */
data class RewardedResult(
    val success: Boolean,
    val reward: Boolean,
    val error: AdBridgeError? = null,
)
