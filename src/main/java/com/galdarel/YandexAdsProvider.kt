/*
 * Adapts the Yandex Mobile Ads SDK to the AdsProvider contract for rewarded, interstitial and
 * app-open ads. initialize stores the config and listener, then, once the SDK reports it is ready,
 * builds one loader and one load listener per format and requests an ad of each. A loaded ad is
 * held in a per-format field until it is shown, and that field being non-null is what the ready
 * checks report and what stops repeat preloads. Showing attaches an event listener that forwards
 * SDK events to the AdsProviderListener and clears the field on dismissal or show failure, so the
 * next preload can fetch a fresh ad. SDK error descriptions become AdBridgeError values by
 * substring matching.
 */
package com.galdarel

import android.app.Activity
import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/**
 * initialize must run before any other member, because config and listener are lateinit and are
 * read by every callback and by log.
 */
internal class YandexAdsProvider : AdsProvider {

    private companion object {
        const val TAG = "GaldaRel"
    }

    private lateinit var config: AdsConfig
    private lateinit var listener: AdsProviderListener

    /**
     * A non-null ad field means one ad of that format is loaded and not yet consumed; only the
     * load listeners set it and only the clear helpers reset it.
     */
    private var rewardedAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null
    private var appOpenAd: AppOpenAd? = null

    /**
     * Loaders and load listeners stay null until the SDK initialization callback runs
     * setupLoaders, and return to null after destroy.
     */
    private var rewardedAdLoader: RewardedAdLoader? = null
    private var interstitialAdLoader: InterstitialAdLoader? = null
    private var appOpenAdLoader: AppOpenAdLoader? = null

    private var rewardedAdLoadListener: RewardedAdLoadListener? = null
    private var interstitialAdLoadListener: InterstitialAdLoadListener? = null
    private var appOpenAdLoadListener: AppOpenAdLoadListener? = null

    override fun initialize(activity: Activity, config: AdsConfig, listener: AdsProviderListener) {
        this.config = config
        this.listener = listener

        // Loaders are created only inside this completion callback, so preload calls made before
        // it fires find a null loader and do nothing.
        YandexAds.initialize(activity) {
            log("Yandex Mobile Ads SDK initialized")
            setupLoaders(activity)
            preloadRewarded()
            preloadInterstitial()
            preloadAppOpen()
        }
    }

    private fun setupLoaders(activity: Activity) {
        rewardedAdLoadListener = object : RewardedAdLoadListener {
            override fun onAdLoaded(rewarded: RewardedAd) {
                rewardedAd = rewarded
                log("Rewarded loaded")
                // The ad is stored before the listener is told, so isRewardedReady already returns
                // true inside the onAdLoaded callback.
                listener.onAdLoaded(AdType.REWARDED)
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                log("Rewarded failed to load: ${error.description}")
                // A failed load leaves rewardedAd null, so a later preloadRewarded call issues a
                // new request.
                listener.onAdFailedToLoad(AdType.REWARDED, mapRequestError(error))
            }
        }
        // Loaders get the application context rather than the activity, so they keep no reference
        // to the activity passed to initialize.
        val context: Context = activity.application
        rewardedAdLoader = RewardedAdLoader(context)

        interstitialAdLoadListener = object : InterstitialAdLoadListener {
            override fun onAdLoaded(interstitial: InterstitialAd) {
                interstitialAd = interstitial
                log("Interstitial loaded")
                listener.onAdLoaded(AdType.INTERSTITIAL)
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                log("Interstitial failed to load: ${error.description}")
                listener.onAdFailedToLoad(AdType.INTERSTITIAL, mapRequestError(error))
            }
        }
        interstitialAdLoader = InterstitialAdLoader(context)

        appOpenAdLoadListener = object : AppOpenAdLoadListener {
            override fun onAdLoaded(openAd: AppOpenAd) {
                appOpenAd = openAd
                log("App Open loaded")
                listener.onAdLoaded(AdType.APP_OPEN)
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                log("App Open failed to load: ${error.description}")
                listener.onAdFailedToLoad(AdType.APP_OPEN, mapRequestError(error))
            }
        }
        appOpenAdLoader = AppOpenAdLoader(context)
    }

    override fun preloadRewarded() {
        // Skips the request while an ad of this format is already held.
        if (rewardedAd != null) return
        val adRequest = AdRequest.Builder(config.rewardedId).build()
        // Before setupLoaders has run, or after destroy, the loader is null and the safe call
        // skips the load; the elvis return stops it when the load listener is null.
        rewardedAdLoader?.loadAd(adRequest, rewardedAdLoadListener ?: return)
    }

    override fun preloadInterstitial() {
        if (interstitialAd != null) return
        val adRequest = AdRequest.Builder(config.interstitialId).build()
        interstitialAdLoader?.loadAd(adRequest, interstitialAdLoadListener ?: return)
    }

    override fun preloadAppOpen() {
        if (appOpenAd != null) return
        val adRequest = AdRequest.Builder(config.appOpenId).build()
        appOpenAdLoader?.loadAd(adRequest, appOpenAdLoadListener ?: return)
    }

    override fun showRewarded(activity: Activity) {
        // Reads the field into a local so the null check and the show act on the same ad even if a
        // callback clears the field meanwhile.
        val ad = rewardedAd
        if (ad == null) {
            // A missing ad is reported through the failure callback instead of being thrown.
            listener.onAdFailedToShow(AdType.REWARDED, AdBridgeError.NOT_READY)
            return
        }

        // A fresh event listener is attached on every show, replacing any earlier one on this ad.
        ad.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {
                log("Rewarded shown")
                listener.onAdShown(AdType.REWARDED)
            }

            override fun onAdFailedToShow(error: AdError) {
                log("Rewarded failed to show: ${error.description}")
                clearRewarded()
                listener.onAdFailedToShow(AdType.REWARDED, mapShowError(error))
            }

            override fun onAdDismissed() {
                log("Rewarded dismissed")
                // Clearing before notifying means a preloadRewarded call made from onAdDismissed
                // sees a null field and requests a new ad.
                clearRewarded()
                listener.onAdDismissed(AdType.REWARDED)
            }

            override fun onAdClicked() {
                listener.onAdClicked(AdType.REWARDED)
            }

            // Impression data is not forwarded to the AdsProviderListener.
            override fun onAdImpression(impressionData: ImpressionData?) {}

            override fun onRewarded(reward: Reward) {
                log("Reward earned: ${reward.amount} ${reward.type}")
                // The reward amount and type are only logged; the listener is told that a reward
                // was earned but gets no values.
                listener.onRewardEarned()
            }
        })

        ad.show(activity)
    }

    /**
     * Same flow as showRewarded, without a reward callback.
     */
    override fun showInterstitial(activity: Activity) {
        val ad = interstitialAd
        if (ad == null) {
            listener.onAdFailedToShow(AdType.INTERSTITIAL, AdBridgeError.NOT_READY)
            return
        }

        ad.setAdEventListener(object : InterstitialAdEventListener {
            override fun onAdShown() {
                log("Interstitial shown")
                listener.onAdShown(AdType.INTERSTITIAL)
            }

            override fun onAdFailedToShow(error: AdError) {
                log("Interstitial failed to show: ${error.description}")
                clearInterstitial()
                listener.onAdFailedToShow(AdType.INTERSTITIAL, mapShowError(error))
            }

            override fun onAdDismissed() {
                log("Interstitial dismissed")
                // Cleared before notifying for the same reason as the rewarded dismissal, so a
                // preload from the callback goes through.
                clearInterstitial()
                listener.onAdDismissed(AdType.INTERSTITIAL)
            }

            override fun onAdClicked() {
                listener.onAdClicked(AdType.INTERSTITIAL)
            }

            override fun onAdImpression(impressionData: ImpressionData?) {}
        })

        ad.show(activity)
    }

    override fun showAppOpen(activity: Activity) {
        val ad = appOpenAd
        if (ad == null) {
            listener.onAdFailedToShow(AdType.APP_OPEN, AdBridgeError.NOT_READY)
            return
        }

        ad.setAdEventListener(object : AppOpenAdEventListener {
            override fun onAdShown() {
                log("App Open shown")
                listener.onAdShown(AdType.APP_OPEN)
            }

            override fun onAdFailedToShow(error: AdError) {
                log("App Open failed to show: ${error.description}")
                // A failed show also drops the ad, so the app-open slot can be reloaded instead of
                // retrying the same ad.
                clearAppOpen()
                listener.onAdFailedToShow(AdType.APP_OPEN, mapShowError(error))
            }

            override fun onAdDismissed() {
                log("App Open dismissed")
                clearAppOpen()
                listener.onAdDismissed(AdType.APP_OPEN)
            }

            override fun onAdClicked() {
                listener.onAdClicked(AdType.APP_OPEN)
            }

            override fun onAdImpression(impressionData: ImpressionData?) {}
        })

        ad.show(activity)
    }

    /**
     * Stays true while the ad is on screen, until dismissal or a show failure clears the field.
     */
    override fun isRewardedReady(): Boolean = rewardedAd != null

    override fun isInterstitialReady(): Boolean = interstitialAd != null

    override fun isAppOpenReady(): Boolean = appOpenAd != null

    /**
     * After this, preload calls do nothing because the loaders are null, and the clear helpers
     * detach event listeners from any held ads.
     */
    override fun destroy() {
        rewardedAdLoadListener = null
        interstitialAdLoadListener = null
        appOpenAdLoadListener = null
        rewardedAdLoader = null
        interstitialAdLoader = null
        appOpenAdLoader = null
        clearRewarded()
        clearInterstitial()
        clearAppOpen()
    }

    private fun clearRewarded() {
        // Detaches the event listener before dropping the ad so later events from it no longer
        // reach the AdsProviderListener.
        rewardedAd?.setAdEventListener(null)
        rewardedAd = null
    }

    private fun clearInterstitial() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
    }

    private fun clearAppOpen() {
        appOpenAd?.setAdEventListener(null)
        appOpenAd = null
    }

    /**
     * Checks run in order and the first match wins, so "Network timeout" lowercases to "network
     * timeout", matches the network branch and maps to NETWORK, not TIMEOUT; "No Fill" maps to
     * NO_FILL.
     */
    private fun mapRequestError(error: AdRequestError): AdBridgeError {
        val msg = error.description.lowercase()
        return when {
            msg.contains("no fill") || msg.contains("no_fill") -> AdBridgeError.NO_FILL
            msg.contains("network") || msg.contains("connection") -> AdBridgeError.NETWORK
            msg.contains("timeout") -> AdBridgeError.TIMEOUT
            msg.contains("internal") -> AdBridgeError.INTERNAL
            else -> AdBridgeError.UNKNOWN
        }
    }

    /**
     * There is no no-fill branch here, so a description mentioning no fill maps to UNKNOWN.
     */
    private fun mapShowError(error: AdError): AdBridgeError {
        val msg = error.description.lowercase()
        return when {
            msg.contains("network") || msg.contains("connection") -> AdBridgeError.NETWORK
            msg.contains("timeout") -> AdBridgeError.TIMEOUT
            msg.contains("internal") -> AdBridgeError.INTERNAL
            else -> AdBridgeError.UNKNOWN
        }
    }

    private fun log(message: String) {
        // Output appears only when config.debug is set.
        if (config.debug) {
            Log.d(TAG, message)
        }
    }
}
