/* Stand-in for the ad service's native ad and its views (see stubs/com/google/android/gms/ads/Ads.kt). */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent

/** A native ad made from its ad unit id; a click on its call-to-action view goes to the load's AdListener. */
class NativeAd internal constructor(adUnitId: String, internal val listener: AdListener) {
    class Image(val drawable: Drawable)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }

    /**
     * These values are fixed or built from the ad unit id, unlike real native ads, whose assets
     * come from the served ad.
     */
    val headline = adUnitId
    val body = "Native ad for $adUnitId"
    val callToAction = "Open"
    val icon = Image(ColorDrawable(Color.rgb(46, 160, 67)))
    val mediaContent = MediaContent(ColorDrawable(Color.rgb(33, 97, 140)))
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var mediaView: MediaView? = null

    fun setNativeAd(ad: NativeAd) {
        // Only the call-to-action view gets a click handler here, while the real view also tracks
        // clicks and impressions on its other asset views.
        callToActionView?.setOnClickListener { ad.listener.onAdClicked() }
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setMediaContent(content: MediaContent?) {
        background = content?.mainImage
    }
}
