/*
 * Routes ad requests from a web page's JS bridge to an ad provider and reports each outcome back
 * to the page as JSON through JsMessenger. A show call launches on the main-thread scope, tries
 * the shared mutex, waits for the per-type manager to report readiness, records the JS call id as
 * pending and asks the provider to show. The provider later answers through the listener
 * overrides: onAdDismissed or onAdFailedToShow resolves the pending id and releases the lock, and
 * load callbacks update the matching manager through managerFor. initialize must run first because
 * the config, provider and managers are lateinit, and destroy clears any pending ids, releases a
 * held lock and resets the initialized flag.
 */
package com.galdarel

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Singleton facade that ties the JS bridge to the ad SDK.
 *
 * Coroutines launch on [Dispatchers.Main.immediate] so SDK callback handling
 * stays on main.
 *
 * **No Activity leaks.** [activityRef] is a `WeakReference`, so if the host
 * Activity is collected the manager safely refuses new requests with
 * [AdBridgeError.INTERNAL].
 *
 * **Ad-on-ad protection.** A single [showMutex] serializes every show_* call.
 * Parallel attempts are rejected immediately with NOT_READY, never queued.
 * Interstitials are additionally rejected with COOLDOWN during the cooldown
 * and the initial delay after start.
 */
object AdsManager : AdsProviderListener {

    /**
     * Log tag shared by log and ensureInitialized.
     */
    private const val TAG = "GaldaRel"

    /**
     * Set only by the first initialize after start or destroy; log checks isInitialized before
     * reading it, so logging before initialization is silent.
     */
    private lateinit var config: AdsConfig
    private lateinit var provider: AdsProvider
    /**
     * Replaced on every initialize call, including re-attaches, so results always go to the most
     * recently supplied WebView.
     */
    private lateinit var jsMessenger: JsMessenger

    private var activityRef: WeakReference<Activity>? = null

    /**
     * The SupervisorJob keeps one failing show coroutine from cancelling the scope, so later show
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Locked inside a show coroutine; once a call id is pending, the lock is released by whichever
     * of onAdDismissed, onAdFailedToShow or destroy clears that id.
     */
    private val showMutex = Mutex()
    private var initialized = false

    private lateinit var rewardedManager: RewardedManager
    private lateinit var interstitialManager: InterstitialManager
    private lateinit var appOpenManager: AppOpenManager

    /**
     * Zero means not yet initialized, and while it is zero showInterstitial skips the
     * initial-delay check.
     */
    @Volatile private var appStartTime: Long = 0L
    /**
     * Stamped when an interstitial is handed to the provider, not when it closes, so the cooldown
     * counts from the show attempt; zero skips the cooldown check.
     */
    @Volatile private var lastInterstitialShownAt: Long = 0L

    /**
     * Each holds the JS call id waiting for a provider callback; one is set only while its show
     * holds showMutex, and clearing it is paired with unlocking.
     */
    private var pendingRewardedCallId: String? = null
    private var pendingInterstitialCallId: String? = null
    private var pendingAppOpenCallId: String? = null

    /**
     * Only logs process-wide foreground and background transitions; added in initialize and
     * removed in destroy.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) { log("Lifecycle: onResume") }
        override fun onPause(owner: LifecycleOwner) { log("Lifecycle: onPause") }
        override fun onDestroy(owner: LifecycleOwner) { log("Lifecycle: onDestroy") }
    }

    /**
     * Initialise the manager once per process.
     *
     * **Re-attach safe:** [activity] is always stored via `WeakReference`, so
     * after a host Activity is recreated the bridge can call [initialize] again
     * with the new Activity and [webView]. Only the first call propagates
     * config/provider into the rewarded/interstitial/app-open managers and the
     * provider; subsequent calls simply rebind the Activity reference and the
     * WebView reference, keeping the preloaded ads.
     *
     * After `destroy()` the next `initialize()` re-runs full init as if fresh.
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        webView: WebView,
        config: AdsConfig,
        provider: AdsProvider = YandexAdsProvider()
    ) {
        // Rebinding happens before the initialized check, so a re-attach updates both the Activity
        // and the messenger.
        activityRef = WeakReference(activity)
        jsMessenger = JsMessenger(webView, config.debug)

        if (initialized) {
            log("Re-attached to a new Activity/WebView instance")
            return
        }

        this.config = config
        this.provider = provider
        // All three managers share the same provider and the same preload timeout.
        this.rewardedManager = RewardedManager(provider, config.preloadTimeoutMs)
        this.interstitialManager = InterstitialManager(provider, config.preloadTimeoutMs)
        this.appOpenManager = AppOpenManager(provider, config.preloadTimeoutMs)

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        // Passing this as the listener routes every load, show and reward callback to the
        // overrides below.
        provider.initialize(activity, config, this)

        // The interstitial initial delay is measured from here; with interstitialInitialDelayMs at
        // 30000, a call 10 s later is rejected with COOLDOWN and logs 20s remaining.
        appStartTime = System.currentTimeMillis()
        initialized = true
        log("AdsManager initialized")
    }

    /**
     * Tear down the manager. Subsequent [initialize] calls start from scratch.
     */
    @JvmStatic
    fun destroy() {
        if (!initialized) return
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        provider.destroy()
        // provider.destroy detaches the shown ad's callbacks, so a show still holding the lock
        // releases it here.
        if (pendingRewardedCallId != null || pendingInterstitialCallId != null || pendingAppOpenCallId != null) {
            pendingRewardedCallId = null
            pendingInterstitialCallId = null
            pendingAppOpenCallId = null
            showMutex.unlock()
        }
        // With initialized false, later show calls return INTERNAL at once through the jsMessenger
        // kept from the last initialize.
        activityRef = null
        initialized = false
        log("AdsManager destroyed")
    }

    // ─── Preload / readiness ───────────────────────────────────────────────

    @JvmStatic
    fun preloadAll() {
        if (!ensureInitialized()) return
        rewardedManager.preload()
        interstitialManager.preload()
        appOpenManager.preload()
    }

    /**
     * The initialized check short-circuits, so the lateinit managers are never read before
     * initialize.
     */
    @JvmStatic fun isRewardedReady(): Boolean = initialized && rewardedManager.isReady
    @JvmStatic fun isInterstitialReady(): Boolean = initialized && interstitialManager.isReady
    @JvmStatic fun isAppOpenReady(): Boolean = initialized && appOpenManager.isReady

    // ─── Show: rewarded ────────────────────────────────────────────────────

    @JvmStatic
    fun showRewarded(callId: String) {
        if (!initialized) {
            jsMessenger.resolveCall(callId, rewardedResultJson(false, false, AdBridgeError.INTERNAL))
            return
        }
        // Launched because awaitReady suspends; the lock is taken inside the coroutine.
        scope.launch {
            // tryLock instead of lock makes a concurrent show fail at once with NOT_READY rather
            // than wait its turn.
            if (!showMutex.tryLock()) {
                log("showRewarded rejected — another ad is currently showing")
                jsMessenger.resolveCall(callId, rewardedResultJson(false, false, AdBridgeError.NOT_READY))
                return@launch
            }
            // Tells the finally block whether lock ownership has passed to the provider callbacks.
            var handedOff = false
            try {
                // If the Activity was collected, the call resolves with INTERNAL and finally
                // releases the lock.
                val activity = activityRef?.get()
                if (activity == null) {
                    jsMessenger.resolveCall(callId, rewardedResultJson(false, false, AdBridgeError.INTERNAL))
                    return@launch
                }
                // On false, the manager's lastError, or NOT_READY when it has none, goes both to a
                // reward_failed event and to the call's result.
                if (rewardedManager.awaitReady()) {
                    // Clearing the flag first means only an onRewardEarned during this show can
                    // set the value read at dismissal.
                    rewardedManager.resetReward()
                    // The id is stored before the provider is asked to show, so a callback fired
                    // from inside showRewarded still finds it.
                    pendingRewardedCallId = callId
                    handedOff = true
                    rewardedManager.onShowStarted()
                    withContext(Dispatchers.Main.immediate) { provider.showRewarded(activity) }
                    // resolveCall comes from onAdDismissed / onAdFailedToShow.
                } else {
                    val err = rewardedManager.lastError ?: AdBridgeError.NOT_READY
                    jsMessenger.emit("reward_failed", errorJson(err))
                    jsMessenger.resolveCall(callId, rewardedResultJson(false, false, err))
                }
            } finally {
                // Once the call id is handed to the provider, the lock is held until onAdDismissed
                // or onAdFailedToShow resolves that call and releases it.
                if (!handedOff) showMutex.unlock()
            }
        }
    }

    // ─── Show: interstitial ────────────────────────────────────────────────

    @JvmStatic
    fun showInterstitial(callId: String) {
        if (!initialized) {
            jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.INTERNAL))
            return
        }

        // Both time checks run before launching and before taking the lock, using wall-clock time;
        // cooldown 60000 with the last show 45000 ms ago leaves 15000 ms, logged as 15s, and
        // returns COOLDOWN.
        val now = System.currentTimeMillis()
        if (lastInterstitialShownAt > 0 && now - lastInterstitialShownAt < config.interstitialCooldownMs) {
            // Integer division truncates, so 1500 ms remaining is logged as 1s.
            val remainingSec = (config.interstitialCooldownMs - (now - lastInterstitialShownAt)) / 1000
            log("showInterstitial rejected — cooldown, ${remainingSec}s remaining")
            jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.COOLDOWN))
            return
        }
        if (appStartTime > 0 && now - appStartTime < config.interstitialInitialDelayMs) {
            val remainingSec = (config.interstitialInitialDelayMs - (now - appStartTime)) / 1000
            log("showInterstitial rejected — initial delay, ${remainingSec}s remaining")
            jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.COOLDOWN))
            return
        }

        scope.launch {
            if (!showMutex.tryLock()) {
                log("showInterstitial rejected — another ad is currently showing")
                jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.NOT_READY))
                return@launch
            }
            var handedOff = false
            try {
                val activity = activityRef?.get()
                if (activity == null) {
                    jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.INTERNAL))
                    return@launch
                }
                if (interstitialManager.awaitReady()) {
                    // Stamped before the show, so a show that later fails still starts a new
                    // cooldown.
                    lastInterstitialShownAt = System.currentTimeMillis()
                    pendingInterstitialCallId = callId
                    handedOff = true
                    interstitialManager.onShowStarted()
                    withContext(Dispatchers.Main.immediate) { provider.showInterstitial(activity) }
                } else {
                    val err = interstitialManager.lastError ?: AdBridgeError.NOT_READY
                    jsMessenger.emit("interstitial_failed", errorJson(err))
                    jsMessenger.resolveCall(callId, simpleResultJson(false, err))
                }
            } finally {
                if (!handedOff) showMutex.unlock()
            }
        }
    }

    // ─── Show: app open ────────────────────────────────────────────────────

    @JvmStatic
    fun showAppOpen(callId: String) {
        if (!initialized) {
            jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.INTERNAL))
            return
        }
        scope.launch {
            if (!showMutex.tryLock()) {
                log("showAppOpen rejected — another ad is currently showing")
                jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.NOT_READY))
                return@launch
            }
            var handedOff = false
            try {
                val activity = activityRef?.get()
                if (activity == null) {
                    jsMessenger.resolveCall(callId, simpleResultJson(false, AdBridgeError.INTERNAL))
                    return@launch
                }
                if (appOpenManager.awaitReady()) {
                    pendingAppOpenCallId = callId
                    handedOff = true
                    appOpenManager.onShowStarted()
                    withContext(Dispatchers.Main.immediate) { provider.showAppOpen(activity) }
                } else {
                    val err = appOpenManager.lastError ?: AdBridgeError.NOT_READY
                    jsMessenger.emit("appopen_failed", errorJson(err))
                    jsMessenger.resolveCall(callId, simpleResultJson(false, err))
                }
            } finally {
                if (!handedOff) showMutex.unlock()
            }
        }
    }

    // ─── AdsProviderListener ───────────────────────────────────────────────

    override fun onAdLoaded(type: AdType) {
        // Marks the matching manager loaded; nothing is sent to the page for loads.
        managerFor(type).onLoaded()
        log("$type loaded")
    }

    override fun onAdFailedToLoad(type: AdType, error: AdBridgeError) {
        managerFor(type).onLoadFailed(error)
        log("$type failed to load: $error")
    }

    override fun onAdShown(type: AdType) { log("$type shown") }

    /**
     * The manager is updated first and the failure event is always emitted; the call is resolved
     * and the lock released only when a pending id exists, so after destroy only the event goes
     * out.
     */
    override fun onAdFailedToShow(type: AdType, error: AdBridgeError) {
        managerFor(type).onShowFailed(error)
        log("$type failed to show: $error")
        when (type) {
            AdType.REWARDED -> {
                jsMessenger.emit("reward_failed", errorJson(error))
                pendingRewardedCallId?.let {
                    pendingRewardedCallId = null
                    // The lock is released before the result is delivered, so a show requested in
                    // reaction to this result is not turned away by this lock.
                    showMutex.unlock()
                    jsMessenger.resolveCall(it, rewardedResultJson(false, false, error))
                }
            }
            AdType.INTERSTITIAL -> {
                jsMessenger.emit("interstitial_failed", errorJson(error))
                pendingInterstitialCallId?.let {
                    pendingInterstitialCallId = null
                    showMutex.unlock()
                    jsMessenger.resolveCall(it, simpleResultJson(false, error))
                }
            }
            AdType.APP_OPEN -> {
                jsMessenger.emit("appopen_failed", errorJson(error))
                pendingAppOpenCallId?.let {
                    pendingAppOpenCallId = null
                    showMutex.unlock()
                    jsMessenger.resolveCall(it, simpleResultJson(false, error))
                }
            }
        }
    }

    override fun onAdDismissed(type: AdType) {
        managerFor(type).onDismissed()
        log("$type dismissed")

        when (type) {
            AdType.REWARDED -> {
                // Read after onDismissed; the flag comes from markRewardEarned in onRewardEarned
                // and was reset when this show started.
                val reward = rewardedManager.rewardEarned
                jsMessenger.emit("reward_closed")
                pendingRewardedCallId?.let {
                    pendingRewardedCallId = null
                    showMutex.unlock()
                    // success means the ad closed, while reward tells whether one was earned;
                    // closing early yields success true with reward false.
                    jsMessenger.resolveCall(it, rewardedResultJson(true, reward, null))
                }
            }
            AdType.INTERSTITIAL -> {
                jsMessenger.emit("interstitial_closed")
                pendingInterstitialCallId?.let {
                    pendingInterstitialCallId = null
                    showMutex.unlock()
                    jsMessenger.resolveCall(it, simpleResultJson(true, null))
                }
            }
            AdType.APP_OPEN -> {
                jsMessenger.emit("appopen_closed")
                pendingAppOpenCallId?.let {
                    pendingAppOpenCallId = null
                    showMutex.unlock()
                    jsMessenger.resolveCall(it, simpleResultJson(true, null))
                }
            }
        }

        // Kick off the next preload of the same type only.
        managerFor(type).preload()
    }

    override fun onAdClicked(type: AdType) { log("$type clicked") }

    /**
     * Only marks the reward and emits an event; the call result waits for dismissal.
     */
    override fun onRewardEarned() {
        rewardedManager.markRewardEarned()
        jsMessenger.emit("reward")
        log("Reward earned")
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    private fun managerFor(type: AdType): AdTypeManager = when (type) {
        AdType.REWARDED -> rewardedManager
        AdType.INTERSTITIAL -> interstitialManager
        AdType.APP_OPEN -> appOpenManager
    }

    /**
     * The error key is added only when error is non-null; for example (false, false, NOT_READY)
     * gives success false, reward false and that error's JS value.
     */
    private fun rewardedResultJson(success: Boolean, reward: Boolean, error: AdBridgeError?): String =
        JSONObject().apply {
            put("success", success)
            put("reward", reward)
            error?.let { put("error", it.toJsValue()) }
        }.toString()

    private fun simpleResultJson(success: Boolean, error: AdBridgeError?): String =
        JSONObject().apply {
            put("success", success)
            error?.let { put("error", it.toJsValue()) }
        }.toString()

    private fun errorJson(error: AdBridgeError): String =
        JSONObject().apply { put("error", error.toJsValue()) }.toString()

    /**
     * Called only from preloadAll; the show methods and readiness checks test initialized
     * directly.
     */
    private fun ensureInitialized(): Boolean {
        if (!initialized) Log.w(TAG, "AdsManager.initialize() was not called yet")
        return initialized
    }

    /**
     * Writes only when debug is set in the stored config.
     */
    private fun log(message: String) {
        if (::config.isInitialized && config.debug) Log.d(TAG, message)
    }
}
