// Stand-in for the Yandex Mobile Ads SDK's app-open ads (an ad service, not served by any
// registry here).
package com.yandex.mobile.ads.appopenad

import android.content.Context
import com.yandex.mobile.ads.common.Ad
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.AdLoadListener
import com.yandex.mobile.ads.common.AdLoader

interface AppOpenAdEventListener : AdEventListener

interface AppOpenAdLoadListener : AdLoadListener<AppOpenAd>

class AppOpenAd(adUnitId: String) : Ad<AppOpenAdEventListener>(adUnitId)

class AppOpenAdLoader(context: Context) : AdLoader<AppOpenAd>(::AppOpenAd)
