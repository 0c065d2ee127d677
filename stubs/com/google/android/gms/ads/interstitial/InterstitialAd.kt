/* Stand-in for the ad service's full-screen ad (see stubs/com/google/android/gms/ads/Ads.kt). */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerLoad

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        AdActivity.showing = this
        activity.startActivity(Intent(activity, AdActivity::class.java))
    }

    companion object {
        /**
         * The context and request are ignored here, unlike the real library, which sends the
         * request to fetch an ad.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            answerLoad(adUnitId, callback::onAdFailedToLoad) { callback.onAdLoaded(InterstitialAd(adUnitId)) }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
