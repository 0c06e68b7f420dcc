package com.galdarel

/**
 * The three ad formats supported. The [jsName] is the string identifier
 * used over the bridge.
 */
enum class AdType(val jsName: String) {
    /**
     * Changing a jsName changes the identifier sent over the bridge.
     */
    REWARDED("rewarded"),
    INTERSTITIAL("interstitial"),
    APP_OPEN("appopen"),
}
