// Stand-in for the Yandex Mobile Ads SDK's interstitial ads (an ad service, not served by any
// registry here).
package com.yandex.mobile.ads.interstitial

import android.content.Context
import com.yandex.mobile.ads.common.Ad
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.AdLoadListener
import com.yandex.mobile.ads.common.AdLoader

interface InterstitialAdEventListener : AdEventListener

interface InterstitialAdLoadListener : AdLoadListener<InterstitialAd>

class InterstitialAd(adUnitId: String) : Ad<InterstitialAdEventListener>(adUnitId)

class InterstitialAdLoader(context: Context) : AdLoader<InterstitialAd>(::InterstitialAd)
