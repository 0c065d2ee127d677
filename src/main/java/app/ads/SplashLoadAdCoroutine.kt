/*
 * Polls every 500 ms on the splash screen for a Start-placement ad while the activity is still
 * waiting for one. On first open it shows a cached ad if there is one, or starts a background load
 * if there is none. The loop ends once isWaitingForAd is false, whether a shown ad cleared it or
 * other code did.
 */
package app.ads

import ads.AdManager
import common.AdLoader
import manager.NodeLoadCallback
import manager.showAd
import android.view.View
import com.elridex.arrowvpn.APP
import com.elridex.arrowvpn.ui.SplashActivity
import kotlinx.coroutines.delay

suspend fun splashLoadAdCoroutine(activity: SplashActivity) {
    // If the splash is not waiting for an ad, nothing is scheduled at all.
    if (!activity.isWaitingForAd) return
    delay(500)

    while (true) {
        if (!activity.isAdDisplayed) {
            val placement = AdManager.AdPlacement.Start

            // 定义 callback
            val callback: (AdManager.AdCallbackEvent) -> Unit = { event ->
                if (event == AdManager.AdCallbackEvent.Dismissed) {
                    activity.onSplashFinished()
                }
            }

            // After the first open nothing is shown here, so the loop keeps polling until other
            // code clears isWaitingForAd.
            val shown = if (APP.isFirstOpen()) {
                val entry = AdManager.getAd(placement)
                if (entry != null) {
                    showAd(activity, entry, true, false, callback)
                    true
                } else {
                    // This load runs again on every tick that finds no cached ad.
                    AdManager.getAdList(placement)?.let { adList ->
                        // 触发广告加载（不显示）
                        AdLoader.loadAds(adList, placement, NodeLoadCallback)
                    }
                    false
                }
            } else false

            // The progress animation is cancelled so its listener cannot finish the splash while
            // the ad is on screen.
            if (shown) {
                activity.isWaitingForAd = false
                activity.binding.progressBar.visibility = View.INVISIBLE
                activity.progressAnimator?.cancel()
            }
        }

        if (!activity.isWaitingForAd) break
        delay(500)
    }
}
