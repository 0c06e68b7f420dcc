// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served by any registry here): the
// SDK start, ad requests and the shared load and show behaviour of its ads. No network; an ad
// unit id that isn't blank always loads, and a show plays out at once.
package com.yandex.mobile.ads.common

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object YandexAds {
    /** The SDK is ready on the main thread's next turn, when [listener] runs. */
    fun initialize(context: Context, listener: () -> Unit) {
        postToMain(listener)
    }
}

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build(): AdRequest = AdRequest(adUnitId)
    }
}

class AdRequestError(val description: String)

class AdError(val description: String)

class ImpressionData

interface AdLoadListener<A> {
    fun onAdLoaded(ad: A)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface AdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(error: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

/** Loads on the main thread: a new ad for an ad unit id that isn't blank, an error otherwise. */
abstract class AdLoader<A>(private val newAd: (String) -> A) {
    fun loadAd(request: AdRequest, listener: AdLoadListener<A>) {
        postToMain {
            if (request.adUnitId.isBlank()) {
                listener.onAdFailedToLoad(AdRequestError("Ad unit id is blank"))
            } else {
                listener.onAdLoaded(newAd(request.adUnitId))
            }
        }
    }
}

/** A loaded ad: a show reports shown, impression, what [onShown] adds, then dismissed. */
abstract class Ad<L : AdEventListener>(val adUnitId: String) {
    private var listener: L? = null

    fun setAdEventListener(listener: L?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        val listener = listener ?: return
        if (activity.isFinishing) {
            listener.onAdFailedToShow(AdError("Activity is finishing"))
            return
        }
        listener.onAdShown()
        listener.onAdImpression(ImpressionData())
        onShown(listener)
        listener.onAdDismissed()
    }

    protected open fun onShown(listener: L) {}
}
