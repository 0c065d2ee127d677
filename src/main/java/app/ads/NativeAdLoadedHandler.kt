/*
 * Shows a cached native ad on the main screen when the ad layer hands over an entry; a null entry
 * changes nothing. It marks the activity as showing an ad, records and logs the show, and swaps
 * the activity's held native ad for the new one. It then fills a fresh ad layout, puts it in the
 * container, and attaches a dismiss listener to the entry.
 */
package app.ads

import adcache.AdCacheEntry
import ads.AdManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.freevpn.arrowvpn.fastspeed.R
import com.google.android.gms.ads.nativead.NativeAdView
import com.elridex.arrowvpn.ui.MainActivity

class NativeAdLoadedHandler(val activity: MainActivity) : (AdCacheEntry?) -> Unit {

    override fun invoke(entry: AdCacheEntry?) {
        if (entry != null) {
            activity.isAdDisplayed = true
            AdManager.recordShown(entry)

            // The old ad is destroyed before its reference is overwritten, since the activity
            // holds only the latest one.
            activity.currentNativeAd?.destroy()
            activity.currentNativeAd = entry.nativeAd

            // An entry without a native ad still counts as shown and still gets the dismiss
            // listener, but the container is left as it was.
            entry.nativeAd?.let { nativeAd ->
                AdManager.logAd(entry.placement!!, "原生广告--->显示了--->优先级:${entry.bean?.weight}--->AdID:${entry.bean?.adid}")
                AdManager.trackAd(AdManager.AdPlacement.Main, AdManager.AdTrackEvent.SHOW)

                activity.binding.adContainer.visibility = View.VISIBLE

                val adView = activity.layoutInflater.inflate(R.layout.ad_home, null) as NativeAdView
                val ivIcon = adView.findViewById<AppCompatImageView>(R.id.iv_icon)
                val tvTitle = adView.findViewById<TextView>(R.id.tv_title)
                val tvContent = adView.findViewById<AppCompatTextView>(R.id.tv_content)
                val tvBottom = adView.findViewById<AppCompatTextView>(R.id.tv_bottom)

                ivIcon.setImageDrawable(nativeAd.icon.drawable)
                tvTitle.text = nativeAd.headline
                tvContent.text = nativeAd.body
                tvBottom.text = nativeAd.callToAction

                // The asset views are registered before setNativeAd so the ad view can link each
                // asset to its view.
                adView.iconView = ivIcon
                adView.headlineView = tvTitle
                adView.bodyView = tvContent
                adView.callToActionView = tvBottom
                adView.setNativeAd(nativeAd)

                // Clearing the container first means it only ever holds the newest ad view.
                activity.binding.adContainer.removeAllViews()
                activity.binding.adContainer.addView(adView)
            }
            entry.callback = AdDismissListener(activity)
        }
    }
}
