/*
 * Loads ads for a placement by trying its weighted list in order. A cached ad is returned first;
 * at the daily cap the result is null. Otherwise the ads are tried one after another until one
 * loads. The loading set allows one load per placement at a time. Success stores the entry with
 * putAd and hands it to the callback. Reaching the end of the list hands over null. AdPreloader
 * starts such a load without a screen waiting for it.
 */
package common

import adcache.AdCacheEntry
import ads.AdManager
import ads.AdManager.AdPlacement
import com.elridex.arrowvpn.APP
import com.elridex.arrowvpn.bean.AdvertisementTypeBean
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import manager.NodeLoadCallback
import manager.loadAdIfNeeded

object AdLoader {
    /**
     * Holds placements with a load in progress. A loadAds call for one of them returns without
     * ever calling its callback.
     */
    private val loading = HashSet<AdPlacement>()

    /**
     * Hands the callback the placement's cached ad, or loads the list's ads in order until the ad
     * service fills one into the cache; null at the cap or when every ad fails. A placement that is
     * loading already is left to that load.
     */
    fun loadAds(list: List<AdvertisementTypeBean>, placement: AdPlacement, callback: (AdCacheEntry?) -> Unit) {
        AdManager.getAd(placement)?.let { return callback(it) }
        // A cached ad is never returned at the cap, because getAd returns null there too.
        if (AdManager.isCapped(placement)) return callback(null)
        // add returns false when the placement is already loading.
        if (loading.add(placement)) load(list, 0, placement, callback)
    }

    private fun load(list: List<AdvertisementTypeBean>, index: Int, placement: AdPlacement, callback: (AdCacheEntry?) -> Unit) {
        // Reached after the last failure, or at once for an empty list; the loading mark is
        // cleared before null is returned.
        if (index == list.size) {
            loading.remove(placement)
            return callback(null)
        }
        // Each attempt gets a new entry, so a failed attempt leaves nothing in the cache.
        val entry = AdCacheEntry(placement, list[index])
        // loading is cleared before the callback runs, so the callback can start a new load for
        // the same placement.
        val loaded = {
            loading.remove(placement)
            AdManager.putAd(entry)
            AdManager.logAd(placement, "loaded--->priority:${entry.bean.weight}--->AdID:${entry.bean.adid}")
            callback(entry)
        }
        // Moves on to the next index. With three ads where the first two fail, the third is tried,
        // and a third failure returns null.
        val failed = { error: LoadAdError ->
            AdManager.logAd(placement, "failed--->AdID:${entry.bean.adid}--->${error.message}")
            load(list, index + 1, placement, callback)
        }
        // Only the exact type "native" loads a native ad; any other type loads an interstitial.
        if (entry.bean.type == "native") {
            com.google.android.gms.ads.AdLoader.Builder(APP.context, entry.bean.adid)
                .forNativeAd { entry.nativeAd = it; loaded() }
                .withAdListener(object : AdListener() {
                    // The click goes to AdManager, which counts it and then calls whatever
                    // callback the showing screen set on the entry.
                    override fun onAdClicked() = AdManager.onClicked(entry)
                    override fun onAdFailedToLoad(error: LoadAdError) = failed(error)
                }).build().loadAd(AdRequest.Builder().build())
        } else {
            InterstitialAd.load(APP.context, entry.bean.adid, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The ad is stored on the entry before loaded caches it.
                    entry.fullScreenAd = ad
                    loaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) = failed(error)
            })
        }
    }
}

object AdPreloader {
    /**
     * The result goes to NodeLoadCallback.
     */
    fun preload(placement: AdPlacement) = loadAdIfNeeded(placement, NodeLoadCallback)
}
