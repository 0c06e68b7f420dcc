/*
 * Tests AdTypeManager's load and wait states through a subclass that counts load requests instead
 * of loading. The cases are: preload repeated while loading or ready, an awaitReady that times out
 * and is then followed by a late load, a failed show with a waiter pending, and a wait that starts
 * while the ad is showing.
 */
package com.galdarel

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdTypeManagerTest {

    /**
     * Counts requestLoad calls so tests can check how many loads were started.
     */
    private class CountingManager(timeoutMs: Long) : AdTypeManager(AdType.INTERSTITIAL, timeoutMs) {
        var loads = 0
        override fun requestLoad() {
            loads++
        }
    }

    @Test
    fun preloadDoesNothingWhileLoadingOrReady() {
        val manager = CountingManager(10_000)
        manager.preload()
        manager.preload()
        manager.onLoaded()
        manager.preload()
        assertEquals(1, manager.loads)
        assertEquals(AdState.READY, manager.state)
    }

    @Test
    fun awaitReadyTimesOutAndALateLoadStillMakesTheAdReady() = runBlocking {
        // A 20 ms timeout makes awaitReady give up at once, yet the state stays LOADING, so a
        // later onLoaded still completes readiness.
        val manager = CountingManager(20)
        assertFalse(manager.awaitReady())
        assertEquals(AdBridgeError.TIMEOUT, manager.lastError)
        assertEquals(AdState.LOADING, manager.state)

        manager.onLoaded()
        assertTrue(manager.isReady)
        assertTrue(manager.awaitReady())
    }

    @Test
    fun aFailedShowDoesNotCompleteTheWaiters() = runBlocking {
        val manager = CountingManager(10_000)
        // UNDISPATCHED runs the waiter until it suspends inside awaitReady, so the event on the
        // next line reaches an already registered waiter.
        val waiter = async(start = CoroutineStart.UNDISPATCHED) { manager.awaitReady() }
        manager.onShowFailed(AdBridgeError.INTERNAL)
        yield()
        assertFalse(waiter.isCompleted)

        manager.onLoaded()
        assertTrue(waiter.await())
    }

    @Test
    fun awaitReadyWhileTheAdIsShowingWaitsForTheNextLoad() = runBlocking {
        val manager = CountingManager(10_000)
        manager.preload()
        manager.onLoaded()
        manager.onShowStarted()
        val waiter = async(start = CoroutineStart.UNDISPATCHED) { manager.awaitReady() }
        yield()
        assertFalse(waiter.isCompleted)

        manager.onDismissed()
        manager.preload()
        manager.onLoaded()
        assertTrue(waiter.await())
        assertEquals(2, manager.loads)
    }
}
