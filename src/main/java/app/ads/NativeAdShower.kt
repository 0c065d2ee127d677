package app.ads

import android.os.RemoteException
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.freevpn.arrowvpn.fastspeed.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.elridex.arrowvpn.ui.ConnectDetailsActivity

import q5.kn
import q5.oy

import u4.t0_2

import ads.AdManager
import model.AdCacheEntry

class NativeAdShower(val activity: ConnectDetailsActivity):(AdCacheEntry?)->Unit {

    override fun invoke(third: AdCacheEntry?) {
        third?.also { adCacheEntry ->
            activity.apply {
                AdManager.consumeAd(adCacheEntry)
                refreshTimer?.a()
                refreshTimer = adCacheEntry.nativeAd
                refreshTimer?.also { nativeAd ->
                    AdManager.log(adCacheEntry.placement!!, "原生广告--->显示了--->优先级:${adCacheEntry.adType?.weight}--->AdID:${adCacheEntry.adType?.adid}")
                    AdManager.trackEvent(AdManager.AdPlacement.Result, AdManager.AdTrackEvent.SHOW)
                    createBinding().adContainer.visibility = View.VISIBLE
                    val inflate = layoutInflater.inflate(R.layout.ad_details, null)
                    val nativeAdView = inflate as NativeAdView
                    val tvTitle = inflate.findViewById<TextView>(R.id.tv_title)
                    val tvContent = inflate.findViewById<AppCompatTextView>(R.id.tv_content)
                    val tvBottom = inflate.findViewById<AppCompatTextView>(R.id.tv_bottom)
                    val ivIcon = inflate.findViewById<AppCompatImageView>(R.id.iv_icon)
                    val mvView = inflate.findViewById<MediaView>(R.id.md_view)
                    // The cast throws ClassCastException if the ad is not an oy.
                    val content = nativeAd as oy
                    ivIcon.setImageDrawable(content.c.b)
                    // Each text falls back to null on RemoteException, so one failing field does
                    // not stop the others.
                    tvTitle.text = try {
                        content.a.b()
                    } catch (e: RemoteException) {
                        t0_2.g("", e)
                        null
                    }
                    tvContent.text = try {
                        content.a.g()
                    } catch (e: RemoteException) {
                        t0_2.g("", e)
                        null
                    }
                    tvBottom.text = try {
                        content.a.h()
                    } catch (e: RemoteException) {
                        t0_2.g("", e)
                        null
                    }
                    // This stays null when A() returns null or throws, and the media view is then
                    // given null.
                    var mediaContent: kn? = null
                    try {
                        if (content.a.A() != null) {
                            mediaContent = kn(content.a.A())
                        }
                    } catch (e: RemoteException) {
                        t0_2.g("", e)
                    }
                    mvView.setMediaContent(mediaContent)
                    nativeAdView.mediaView = mvView
                    nativeAdView.iconView = ivIcon
                    nativeAdView.headlineView = tvTitle
                    nativeAdView.bodyView = tvContent
                    nativeAdView.callToActionView = tvBottom
                    // The asset views are assigned before setNativeAd so the ad view gets them
                    // with the ad.
                    nativeAdView.setNativeAd(nativeAd)
                    // Earlier ad views are removed so the container holds only this ad.
                    createBinding().adContainer.removeAllViews()
                    createBinding().adContainer.addView(nativeAdView)
                }
                // The handler is set even when nativeAd is null.
                adCacheEntry.eventHandler = NativeAdEventHandler(this)
            }
        }
    }
}
