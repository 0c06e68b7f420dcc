package com.galdarel

/**
 * Lifecycle of a single ad type (there is one per ad type — rewarded /
 * interstitial / appopen each get their own manager).
 *
 *   IDLE -> LOADING -> READY -> SHOWING -> CLOSED
 *                \________________ FAILED ______________/
 */
enum class AdState {
    /**
     * CLOSED and FAILED let awaitReady start a new preload.
     */
    IDLE,
    LOADING,
    READY,
    SHOWING,
    CLOSED,
    FAILED,
}
