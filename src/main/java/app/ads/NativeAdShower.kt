/*
 * Shows a cached native ad in the ad container of ConnectDetailsActivity; a null entry does
 * nothing. The entry is recorded as shown, and the previous native ad is destroyed and replaced.
 * If the new ad exists, its assets are bound into an inflated NativeAdView that becomes the
 * container's only child. Last, the entry's callback is set to a NativeAdEventHandler for this
 * activity.
 */
package app.ads

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.freevpn.arrowvpn.fastspeed.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.elridex.arrowvpn.ui.ConnectDetailsActivity

import ads.AdManager
import adcache.AdCacheEntry

class NativeAdShower(val activity: ConnectDetailsActivity):(AdCacheEntry?)->Unit {

    override fun invoke(third: AdCacheEntry?) {
        third?.also { adCacheEntry ->
            activity.apply {
                AdManager.recordShown(adCacheEntry)
                // The old ad is destroyed before currentNativeAd is overwritten, while this
                // reference to it still exists.
                currentNativeAd?.destroy()
                currentNativeAd = adCacheEntry.nativeAd
                currentNativeAd?.also { nativeAd ->
                    AdManager.logAd(adCacheEntry.placement, "原生广告--->显示了--->优先级:${adCacheEntry.bean.weight}--->AdID:${adCacheEntry.bean.adid}")
                    // SHOW is tracked under the Result placement, whatever placement the entry
                    // carries.
                    AdManager.trackAd(AdManager.AdPlacement.Result, AdManager.AdTrackEvent.SHOW)
                    binding.adContainer.visibility = View.VISIBLE
                    val inflate = layoutInflater.inflate(R.layout.ad_details, null)
                    // The root of the layout must be a NativeAdView, or this cast throws.
                    val nativeAdView = inflate as NativeAdView
                    val tvTitle = inflate.findViewById<TextView>(R.id.tv_title)
                    val tvContent = inflate.findViewById<AppCompatTextView>(R.id.tv_content)
                    val tvBottom = inflate.findViewById<AppCompatTextView>(R.id.tv_bottom)
                    val ivIcon = inflate.findViewById<AppCompatImageView>(R.id.iv_icon)
                    val mvView = inflate.findViewById<MediaView>(R.id.md_view)
                    ivIcon.setImageDrawable(nativeAd.icon.drawable)
                    tvTitle.text = nativeAd.headline
                    tvContent.text = nativeAd.body
                    tvBottom.text = nativeAd.callToAction
                    mvView.setMediaContent(nativeAd.mediaContent)
                    nativeAdView.mediaView = mvView
                    nativeAdView.iconView = ivIcon
                    nativeAdView.headlineView = tvTitle
                    nativeAdView.bodyView = tvContent
                    nativeAdView.callToActionView = tvBottom
                    // setNativeAd comes after the asset views are assigned, so the SDK knows which
                    // view shows each asset.
                    nativeAdView.setNativeAd(nativeAd)
                    binding.adContainer.removeAllViews()
                    binding.adContainer.addView(nativeAdView)
                }
                // The callback is set even when the entry holds no native ad.
                adCacheEntry.callback = NativeAdEventHandler(this)
            }
        }
    }
}
