package app.ads

import com.elridex.arrowvpn.ui.MainActivity

import kotlinx.coroutines.delay

import ads.AdManager
import manager.loadAdIfNeeded

suspend fun MainActivity.initDataAd() {
    // Poll once a second until the ads are ready
    while (!isAdInitialized) {
        delay(1000L)
        if (AdManager.isInitialized()) {
            isAdInitialized = true
        } else {
            // Each second without initialization starts another Main placement load.
            loadAdIfNeeded(AdManager.AdPlacement.Main, NativeAdLoadedHandler(this))
        }
    }
}
