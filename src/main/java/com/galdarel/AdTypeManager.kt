package com.galdarel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-ad-type state machine + awaitReady() backbone.
 *
 * State transitions are guarded by [lock] so that state, lastError and
 * readyDeferred are updated together.
 *
 * Subclasses implement [requestLoad] which kicks off the provider's
 * actual ad load. Everything else — state, lock, timeout — is shared.
 */
abstract class AdTypeManager(
    protected val type: AdType,
    private val preloadTimeoutMs: Long,
) {
    /**
     * @Volatile guarantees visibility of writes across threads.
     * The critical sections that MUTATE multiple fields together
     * (state + readyDeferred + lastError) are additionally guarded by
     * [lock] to prevent observers from seeing a torn update.
     */
    @Volatile
    var state: AdState = AdState.IDLE
        private set

    @Volatile
    var lastError: AdBridgeError? = null
        private set

    /**
     * Completed with true when the ad is loaded, false when it failed to load.
     */
    private var readyDeferred: CompletableDeferred<Boolean>? = null

    /** Guards the readyDeferred lifecycle against preload/awaitReady races. */
    private val lock = Any()

    val isReady: Boolean
        get() = state == AdState.READY

    /**
     * Start a preload. No-op if already LOADING or READY.
     */
    fun preload() {
        synchronized(lock) {
            // Repeated preload calls while a load is in flight or an ad is ready never trigger a
            // second provider request.
            if (state == AdState.LOADING || state == AdState.READY) return
            state = AdState.LOADING
            lastError = null
            // A still-pending deferred is kept so its waiters get this load's
            // result; a fresh one is allocated only when none exists or the
            // previous one is already completed.
            if (readyDeferred?.isCompleted != false) {
                readyDeferred = CompletableDeferred()
            }
        }
        // Runs after the lock is released, so the provider's load call never holds up other state
        // transitions.
        requestLoad()
    }

    /**
     * Await the next successful load, kicking off a preload if IDLE/FAILED/CLOSED.
     * Returns true if READY, false on FAILED or timeout.
     */
    suspend fun awaitReady(): Boolean {
        // Fast path — already ready
        if (state == AdState.READY) return true

        // Kick off a preload if nothing is in flight
        if (state == AdState.IDLE || state == AdState.FAILED || state == AdState.CLOSED) {
            preload()
        }

        // Snapshot the deferred under lock; preload() may have swapped it.
        val deferred = synchronized(lock) { readyDeferred } ?: return state == AdState.READY

        // A null from withTimeoutOrNull means the wait ran out; state stays LOADING, so a late
        // onLoaded still makes the ad ready.
        return try {
            val result = withTimeoutOrNull(preloadTimeoutMs) { deferred.await() }
            if (result == null) {
                lastError = AdBridgeError.TIMEOUT
                false
            } else {
                result
            }
        } catch (e: TimeoutCancellationException) {
            lastError = AdBridgeError.TIMEOUT
            false
        }
    }

    /**
     * Called from the provider's load-success listener.
     * Moves to READY and completes any pending awaitReady.
     */
    fun onLoaded() {
        synchronized(lock) {
            state = AdState.READY
            lastError = null
            // complete is a no-op on an already completed deferred, so a second callback cannot
            // change a result waiters already saw.
            readyDeferred?.complete(true)
        }
    }

    /**
     * Called from the provider's load-failed listener.
     * Moves to FAILED and completes any pending awaitReady with false.
     */
    fun onLoadFailed(error: AdBridgeError) {
        synchronized(lock) {
            state = AdState.FAILED
            lastError = error
            readyDeferred?.complete(false)
        }
    }

    /**
     * The shown ad is consumed, so awaitReady callers wait for the next load from here on rather
     * than reading the completed result of this one.
     */
    fun onShowStarted() {
        synchronized(lock) {
            state = AdState.SHOWING
            readyDeferred = CompletableDeferred()
        }
    }

    /**
     * Sets FAILED without completing readyDeferred, so awaitReady callers are not notified here;
     * the next awaitReady starts a new preload.
     */
    fun onShowFailed(error: AdBridgeError) {
        synchronized(lock) {
            state = AdState.FAILED
            lastError = error
        }
    }

    /**
     * CLOSED means the shown ad is consumed; awaitReady will request a fresh one.
     */
    fun onDismissed() {
        synchronized(lock) { state = AdState.CLOSED }
    }

    /** Subclass hook: actually invoke the provider's load method. */
    protected abstract fun requestLoad()
}
