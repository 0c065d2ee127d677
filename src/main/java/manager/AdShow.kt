/*
 * Loads and shows full-screen ads for a placement through AdManager, AdLoader and AdPreloader.
 * loadAdIfNeeded starts a load only when the placement has a configured ad list. showAd records
 * the entry as shown, hooks dismissal and click callbacks, counts and logs the show, and only then
 * presents the ad.
 */
package manager

import adcache.AdCacheEntry
import ads.AdManager
import ads.AdManager.AdPlacement
import android.app.Activity
import com.google.android.gms.ads.FullScreenContentCallback
import common.AdLoader
import common.AdPreloader

/** A preload only fills the placement's cache; nothing is shown. */
object NodeLoadCallback : (AdCacheEntry?) -> Unit {
    override fun invoke(entry: AdCacheEntry?) {}
}

fun loadAdIfNeeded(placement: AdPlacement, callback: (AdCacheEntry?) -> Unit) {
    // getAdList gives null when the placement has no configured ads; then nothing loads and the
    // callback never runs.
    AdManager.getAdList(placement)?.let { AdLoader.loadAds(it, placement, callback) }
}

/**
 * Shows a cached full-screen ad and takes it out of the cache; the callback gets its dismissal
 * and clicks. countShow counts it toward the show cap, and preloadNext loads the next one once it
 * is dismissed.
 */
fun showAd(
    activity: Activity,
    entry: AdCacheEntry,
    countShow: Boolean = true,
    preloadNext: Boolean = true,
    callback: (AdManager.AdCallbackEvent) -> Unit
) {
    // An entry without a full-screen ad returns before anything is recorded, so the callback is
    // never invoked.
    val ad = entry.fullScreenAd ?: return
    AdManager.recordShown(entry)
    // The callback is stored on the entry and read at dismissal time, so whatever entry.callback
    // holds then is told.
    entry.callback = callback
    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            entry.callback?.invoke(AdManager.AdCallbackEvent.Dismissed)
            if (preloadNext) AdPreloader.preload(entry.placement)
        }

        override fun onAdClicked() = AdManager.onClicked(entry)
    }
    if (countShow) AdManager.trackAd(entry.placement, AdManager.AdTrackEvent.SHOW)
    AdManager.logAd(entry.placement, "full-screen ad--->shown--->priority:${entry.bean.weight}--->AdID:${entry.bean.adid}")
    ad.show(activity)
}
