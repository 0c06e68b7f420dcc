// Stand-in for the Yandex Mobile Ads SDK's rewarded ads (an ad service, not served by any
// registry here): a shown rewarded ad grants its reward before it is dismissed.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.common.Ad
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.AdLoadListener
import com.yandex.mobile.ads.common.AdLoader

class Reward(val amount: Int, val type: String)

interface RewardedAdEventListener : AdEventListener {
    fun onRewarded(reward: Reward)
}

interface RewardedAdLoadListener : AdLoadListener<RewardedAd>

class RewardedAd(adUnitId: String) : Ad<RewardedAdEventListener>(adUnitId) {
    override fun onShown(listener: RewardedAdEventListener) {
        listener.onRewarded(Reward(1, "reward"))
    }
}

class RewardedAdLoader(context: Context) : AdLoader<RewardedAd>(::RewardedAd)
