/*
 * Robolectric tests of the application's start-up work and of when the splash screen reappears.
 * Several tests call app.onCreate again to see what a restart does with daily ad counters, the
 * copied ACL asset, user rule files and notification channels. The last two use activity
 * lifecycles and real sleeps to check the three-second rule for showing the splash on return.
 * After each test the looper is drained so that loads started by onCreate settle.
 */
package com.elridex.arrowvpn

import acl.Acl
import ads.AdManager
import ads.AdManager.AdPlacement
import ads.SharedPrefs
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import com.elridex.arrowvpn.ui.SplashActivity
import com.google.android.gms.ads.AdActivity
import core.ServiceController
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preference.DataStore
import java.io.File
import java.time.LocalDate

/** The application's start-up chores and the splash on return from background. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = Host.app
    /**
     * Each placement gives a SHOW and a CLICK key, so counts() holds two entries per placement;
     * ten entries match the five placements.
     */
    private val places = AdPlacement.values().map { it.name }
    private fun counts() = places.flatMap { listOf(SharedPrefs.get("${it}_SHOW", 0), SharedPrefs.get("${it}_CLICK", 0)) }
    private fun setCounts(n: Int) = places.forEach { SharedPrefs.put("${it}_SHOW", n); SharedPrefs.put("${it}_CLICK", n) }
    private fun start(c: Class<out Activity>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup()

    /** Lets the ad loads that onCreate started answer, so none stays pending in the shared AdLoader. */
    @After fun drain() = Host.idle()

    @Test fun dailyAdCountsResetOnlyOnANewDay() {
        val today = LocalDate.now().toString()
        // The date key already holds today, set when the test application started.
        assertEquals(today, SharedPrefs.get(AdManager.dateKey, ""))
        setCounts(2)
        // A restart on the same day leaves every counter at 2.
        app.onCreate()
        assertEquals(List(10) { 2 }, counts())
        // An old stored date makes the next onCreate treat it as a new day: the date is rewritten
        // and all ten counters zeroed.
        SharedPrefs.put(AdManager.dateKey, "2000-01-01")
        app.onCreate()
        assertEquals(today, SharedPrefs.get(AdManager.dateKey, ""))
        assertEquals(List(10) { 0 }, counts())
    }

    @Test fun aclAssetIsCopiedOncePerPackageUpdate() {
        val copy = File(ServiceController.deviceStorage.noBackupFilesDir, "bypass-lan.acl")
        val asset = app.assets.open("acl/bypass-lan.acl").use { it.readBytes() }
        // The package's lastUpdateTime gates the copy and is stored as assetUpdateTime once the
        // copy is made.
        val updated = ServiceController.packageInfo.lastUpdateTime
        assertArrayEquals(asset, copy.readBytes())
        assertEquals(updated, DataStore.publicStore.getLong("assetUpdateTime"))
        copy.delete()
        // With the stored time equal to the package's, onCreate skips the copy, so the deleted
        // file stays absent; an older stored time makes it copy again.
        app.onCreate()
        assertFalse(copy.exists())
        DataStore.publicStore.putLong("assetUpdateTime", updated - 1)
        app.onCreate()
        assertArrayEquals(asset, copy.readBytes())
    }

    @Test fun userRulesMoveToDeviceStorage() {
        // The rules are written where Acl.getFile resolves with the app context; after onCreate
        // their contents appear where it resolves without one, and the source is removed.
        val source = Acl.getFile("custom-rules-user", app)
        source.parentFile!!.mkdirs()
        source.writeText("10.0.0.0/8")
        app.onCreate()
        assertEquals("10.0.0.0/8", Acl.getFile("custom-rules-user").readText())
        assertFalse(source.exists())
    }

    @Test fun notificationChannelsAreCreatedAndNatIsDeleted() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // A leftover service-nat channel is created first so the test can see onCreate delete it.
        nm.createNotificationChannel(NotificationChannel("service-nat", "NAT", NotificationManager.IMPORTANCE_LOW))
        app.onCreate()
        for (id in listOf("service-vpn", "service-proxy", "service-transproxy", "service-subscription"))
            assertNotNull(id, nm.getNotificationChannel(id))
        assertNull(nm.getNotificationChannel("service-nat"))
    }

    @Test fun returnAfterThreeSecondsShowsTheSplashWithoutTheStartAd() {
        APP.activityCount = 0
        // After one second the splash shows its start ad, which Robolectric records as an
        // AdActivity start to be launched by hand.
        val splash = start(SplashActivity::class.java)
        Host.idle(1)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AdActivity::class.java.name, next.component!!.className)
        val ad = start(AdActivity::class.java, next)
        ad.pause().stop()
        splash.pause().stop()
        // Both activities stay stopped for 3.5 seconds of real time, past the three-second
        // threshold this test relies on.
        Thread.sleep(3500)
        Host.idle()
        // Staying away that long finished both the splash and its ad.
        assertTrue(splash.get().isFinishing && ad.get().isFinishing)
        ad.destroy()
        splash.destroy()
        Host.idle()
        shadowOf(app).clearNextStartedActivities() // the old splash's ad dismissal asks for MainActivity
        // Marking every cached ad shown empties the caches, so the check below sees only ads
        // loaded after the return.
        places.forEach { p -> AdManager.getAd(AdPlacement.valueOf(p))?.let { AdManager.recordShown(it) } }
        // Starting any activity after the long absence makes the app launch the splash with the
        // init extra set.
        start(Activity::class.java)
        val init = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, init.component!!.className)
        assertTrue(init.getBooleanExtra("init", false))
        Host.idle()
        // The return reloads ads only for the middle three placements; the first and last stay
        // empty.
        assertEquals(listOf(false, true, true, true, false), AdPlacement.values().map { AdManager.getAd(it) != null })
        val back = Host.launch(init)
        // The returning splash does not count as a first open.
        assertFalse(APP.isFirstOpen())
        // Eleven seconds let it finish by itself; with init set it starts no further activity.
        Host.idle(11)
        assertTrue(back.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun startWithinThreeSecondsShowsNoSplash() {
        APP.activityCount = 0
        // A one-second stop followed by 2.5 seconds back in the foreground stays within the
        // threshold, so a new start launches nothing.
        val first = start(Activity::class.java)
        first.pause().stop()
        Thread.sleep(1000)
        first.start()
        Thread.sleep(2500)
        Host.idle()
        start(Activity::class.java)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
