/*
 * Robolectric tests for ad ordering, load fallback, daily show and click caps, and native ads on
 * the main and details screens. Each test installs its ad JSON as a remote config default, cleared
 * again afterwards, and counts are read from SharedPrefs under keys such as Main_SHOW. Host drives
 * the main looper so that asynchronous loads answer before the assertions run.
 */
package com.elridex.arrowvpn

import android.content.Intent
import android.view.View
import android.widget.TextView
import ads.AdManager
import ads.AdManager.AdPlacement
import ads.SharedPrefs
import com.elridex.arrowvpn.ui.ConnectDetailsActivity
import com.elridex.arrowvpn.ui.MainActivity
import com.elridex.arrowvpn.ui.SplashActivity
import com.freevpn.arrowvpn.fastspeed.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import common.AdLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private fun config(json: String) = Host.app.remoteConfig!!.setDefaultsAsync(mapOf("ad_config" to json))

    /**
     * Counters absent from SharedPrefs read as 0.
     */
    private fun count(key: String) = SharedPrefs.get<Int>(key, 0)

    @After
    fun clearConfig() = config("")

    @Test
    fun adsAreTriedByWeightUntilOneLoadsAndTheDailyCapsHold() {
        Host.idle()
        // show 1 and click 1 allow one show and one click a day; the Server list carries weights
        // 1, 3 and 2.
        config("""{"show":1,"click":1,"dqw":{"arrow_server":[{"weight":1,"adid":"low"},{"weight":3,"adid":""},{"weight":2,"adid":"mid"}]}}""")
        // The list comes back ordered by weight, highest first; Main has no entry in this config
        // and yields null.
        assertEquals(listOf("", "mid", "low"), AdManager.getAdList(AdPlacement.Server)!!.map { it.adid })
        assertNull(AdManager.getAdList(AdPlacement.Main))
        var loaded: String? = null
        // loadAds tries entries in that order until one loads; the weight-3 entry is expected to
        // fail, so the weight-2 ad is reported.
        AdLoader.loadAds(AdManager.getAdList(AdPlacement.Server)!!, AdPlacement.Server) { loaded = it?.bean?.adid }
        Host.idle()
        assertEquals("mid", loaded)
        // One SHOW reaches the show cap of 1, so getAd withholds the cached ad.
        AdManager.trackAd(AdPlacement.Server, AdManager.AdTrackEvent.SHOW)
        assertNull(AdManager.getAd(AdPlacement.Server))
        // Resetting with false lifts the show cap, and the same cached ad is offered again.
        AdManager.resetDailyState("Server", false)
        assertEquals("mid", AdManager.getAd(AdPlacement.Server)?.bean?.adid)
        AdManager.trackAd(AdPlacement.Server, AdManager.AdTrackEvent.CLICK)
        // After a click the same reset no longer brings an ad back; only the reset with true does.
        AdManager.resetDailyState("Server", false)
        assertNull(AdManager.getAd(AdPlacement.Server))
        AdManager.resetDailyState("Server", true)
        assertNotNull(AdManager.getAd(AdPlacement.Server))
    }

    @Test
    fun withNoStartAdTheBarEndsTheSplashOnce() {
        Host.idle()
        // Marking the preloaded Start ad as shown leaves the splash with no start ad to present.
        AdManager.recordShown(AdManager.getAd(AdPlacement.Start)!!)
        config("""{"show":9,"click":9,"dqw":{"arrow_start":[{"adid":""}]}}""")
        val splash = Host.launch(Intent(Host.app, SplashActivity::class.java)) as SplashActivity
        // Eleven seconds of looper time let the progress bar reach 100 and finish the splash
        // without an ad.
        Host.idle(11)
        assertEquals(100, splash.binding.progressBar.progress)
        assertTrue(splash.isFinishing)
        // A second onSplashFinished after finishing must not start another activity: exactly one
        // MainActivity follows.
        splash.onSplashFinished()
        assertTrue(Host.next() is MainActivity)
        assertNull(Host.next())
    }

    @Test
    fun mainNativeAdFillsTheContainerAndReplacesTheLastOne() {
        val main = Host.launch(Intent(Host.app, MainActivity::class.java)) as MainActivity
        // Two seconds let the main native ad load and render into adContainer, counting one
        // Main_SHOW.
        Host.idle(2)
        assertTrue(main.isAdInitialized && main.isAdDisplayed)
        val first = main.currentNativeAd!!
        val ad = main.binding.adContainer.getChildAt(0) as NativeAdView
        assertEquals(View.VISIBLE, main.binding.adContainer.visibility)
        assertEquals("main-native", ad.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(1, count("Main_SHOW"))
        // tv_bottom acts as a click target on the native view, and the click counts Main_CLICK.
        ad.findViewById<View>(R.id.tv_bottom).performClick()
        assertEquals(1, count("Main_CLICK"))
        // After the click the looper loads a replacement: the first ad is destroyed, a second SHOW
        // is counted and the container still holds a single child.
        Host.idle()
        assertTrue(first.isDestroyed)
        assertEquals(2, count("Main_SHOW"))
        assertEquals(1, main.binding.adContainer.childCount)
    }

    @Test
    fun resultNativeAdShowsOnTheDetailsScreen() {
        // With the type extra set to 1 the details screen loads its Result native ad.
        val details = Host.launch(Intent(Host.app, ConnectDetailsActivity::class.java).putExtra("type", 1)) as ConnectDetailsActivity
        Host.idle()
        val ad = details.binding.adContainer.getChildAt(0) as NativeAdView
        assertEquals("result-native", ad.findViewById<TextView>(R.id.tv_title).text.toString())
        // The media view ends up with a background set.
        assertNotNull(ad.findViewById<MediaView>(R.id.md_view).background)
        ad.findViewById<View>(R.id.tv_bottom).performClick()
        assertEquals(1, count("Result_CLICK"))
        val shown = details.currentNativeAd!!
        // Destroying the activity must also destroy the native ad it showed.
        Host.destroy(details)
        assertTrue(shown.isDestroyed)
    }
}
