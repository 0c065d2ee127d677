/*
 * Holds one loaded ad for a placement, together with the config entry it came from and the
 * callback of the screen showing it.
 */
package adcache

import ads.AdManager
import com.elridex.arrowvpn.bean.AdvertisementTypeBean
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd

/** A loaded ad of a placement: native or full-screen, and the callback of the screen that shows it. */
class AdCacheEntry(val placement: AdManager.AdPlacement, val bean: AdvertisementTypeBean) {
    /**
     * Only one of nativeAd and fullScreenAd is filled, depending on the bean's type.
     */
    var nativeAd: NativeAd? = null
    var fullScreenAd: InterstitialAd? = null
    /**
     * Stays null until a screen shows the ad; clicks reach it through AdManager.onClicked.
     */
    var callback: ((AdManager.AdCallbackEvent) -> Unit)? = null
}
