/*
 * Stand-in for the ad service's SDK (com.google.android.gms.ads), which is not served: only the
 * calls that the app's own ad code makes. It answers every load with an ad made from the ad unit
 * id asked for (a blank id fails), delivered on the main looper; a full-screen ad shows AdActivity
 * and reports its dismissal when that activity finishes.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    /**
     * Does nothing here, where the real SDK starts up its services.
     */
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

class MediaContent(val mainImage: Drawable)

open class AdListener {
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdClicked() {}
}

/** Runs the answer to a load on the main looper, as the service does: an ad, or an error for a blank id. */
internal fun answerLoad(adUnitId: String, onError: (LoadAdError) -> Unit, onAd: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isBlank()) onError(LoadAdError(1, "Invalid ad unit id")) else onAd()
    }
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val listener: AdListener
) {
    /**
     * The request is ignored; the real SDK fetches an ad for it.
     */
    fun loadAd(request: AdRequest) = answerLoad(adUnitId, listener::onAdFailedToLoad) {
        onLoaded?.onNativeAdLoaded(NativeAd(adUnitId, listener))
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener = AdListener()
        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = apply { this.onLoaded = onLoaded }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(adUnitId, onLoaded, listener)
    }
}

/** Shows the full-screen ad that InterstitialAd.show handed over; a tap closes it. */
class AdActivity : Activity() {
    private var ad: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = showing
        showing = null
        setContentView(TextView(this).apply {
            text = "Ad\n${ad?.adUnitId}\n\nTap to close"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(33, 97, 140))
            // The tap only finishes; nothing calls onAdClicked, which the SDK reports when a shown
            // ad is tapped.
            setOnClickListener { finish() }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) ad?.fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        internal var showing: InterstitialAd? = null
    }
}
