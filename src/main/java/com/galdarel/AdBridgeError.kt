package com.galdarel

/**
 * Normalized error codes for the ads bridge.
 *
 * [toJsValue] serializes the constant by its name.
 */
enum class AdBridgeError {
    NO_FILL,
    NETWORK,
    TIMEOUT,
    NOT_READY,
    INTERNAL,
    UNKNOWN,

    /**
     * Emitted when a call is rejected because the interstitial cooldown is still active.
     */
    COOLDOWN,
    ;

    /**
     * Renaming a constant changes the string the JS side receives.
     */
    fun toJsValue(): String = name
}
