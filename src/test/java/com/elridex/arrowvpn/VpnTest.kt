/*
 * Drives connect, disconnect and the details screen under Robolectric against the VpnService,
 * profile store and ad SDK under stubs. Each test sets the network state, launches MainActivity
 * directly and clicks the connect button. connect() is the shared path: it checks the chosen host,
 * the stored profile id and the started service intent, builds that service itself because
 * Robolectric only records startService, then closes the Connect ad to reach
 * ConnectDetailsActivity. MainActivity and AdCache keep object state across tests in one JVM, so
 * freshProcess resets it first.
 */
package com.elridex.arrowvpn

import ads.AdCache
import ads.SharedPrefs
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import com.elridex.arrowvpn.ui.ConnectDetailsActivity
import com.elridex.arrowvpn.ui.MainActivity
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.google.android.gms.ads.AdActivity
import core.ServiceController
import ext.setClickAction
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import preference.DataStore
import traffic.TrafficStats

/** Connect, disconnect and the details screen, driven as the user and Android do. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.elridex.arrowvpn.ui"]) // its clock is the looper's, which Host.idle advances
class VpnTest {
    /**
     * The only hosts connect accepts for the chosen entry; any other ip, or none, fails its
     * assertion.
     */
    private val hosts = listOf("127.0.0.1", "127.0.0.2", "127.0.0.3")

    /** Each test is a fresh process: clear object state left by earlier tests. */
    @Before
    fun freshProcess() {
        // Cleared so that the details test's trafficListener!! passes only if the screen it
        // launches registers a new listener.
        MainActivity.trafficListener = null
        // Some tests set skipPing on the shared node list, so every node is made pingable again.
        AdCache.nodeList.forEach { it.skipPing = false }
    }

    /**
     * Wi-Fi transport when on, empty capabilities when off; the first test shows the app treats
     * the empty set as no network.
     */
    private fun network(on: Boolean) {
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launchMain(): MainActivity =
        (Host.launch(Intent(Host.app, MainActivity::class.java)) as MainActivity).also { it.updateConnectState(); Host.idle(1) }

    /** Connects the optimal entry through the Connect ad to the live details; returns host and service. */
    private fun connect(main: MainActivity): Pair<String, VpnService> {
        AdCache.serverList[0].ip = ""
        main.binding.btnConnect.performClick()
        // The ip was emptied above, so a non-empty one proves the click chose a host; up to 100
        // rounds of 100 ms, about ten seconds, leave time for work off the main thread before the
        // assertion fails.
        for (i in 1..100) if (AdCache.serverList[0].ip.isEmpty()) { Host.idle(); Thread.sleep(100) }
        val ip = AdCache.serverList[0].ip
        assertTrue(ip, ip in hosts)
        Host.idle(2)
        // single fails on none or on several profiles for this host, which is why reconnecting
        // must reuse a profile rather than add one.
        val profile = PrivateDatabase.profileDao.listAll().single { it.host == ip }
        assertEquals(profile.id, DataStore.publicStore.getLong("profileId"))
        val intent = shadowOf(Host.app).nextStartedService
        assertEquals(VpnService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(VpnService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(ip, service.profile!!.host)
        assertEquals(3, main.connectState)
        assertTrue(MainActivity.isStart())
        assertTrue(SharedPrefs.get("connectTime", 0L) > 0)
        val ad = Host.next()
        assertTrue(ad is AdActivity)
        // While the Connect ad shows nothing else may start; the details screen follows only its
        // dismissal.
        assertNull(shadowOf(Host.app).peekNextStartedActivity())
        ad!!.finish()
        Host.destroy(ad)
        Host.idle()
        // Type 0 is what a live connection opens; the disconnect test expects another type for the
        // summary.
        assertEquals(0, (Host.next() as ConnectDetailsActivity).type)
        return ip to service
    }

    @Test
    fun connectNeedsNetworkThenConnectsTheOptimalNodeAndShowsTheConnectAd() {
        network(false)
        val main = launchMain()
        main.binding.btnConnect.performClick()
        Host.idle(2)
        assertEquals("No network", ShadowToast.getTextOfLatestToast())
        assertEquals(0, main.connectState)
        assertNull(shadowOf(Host.app).nextStartedService)
        network(true)
        connect(main)
    }

    @Test
    fun disconnectStopsTheServiceAndOpensTheSummaryAndReconnectReusesTheProfile() {
        network(true)
        val main = launchMain()
        val (ip, service) = connect(main)
        Host.idle(1)
        main.binding.btnConnect.performClick()
        Host.idle(2)
        // The service stops itself only from its close receiver, so this shows the app sent the
        // close broadcast.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, main.connectState)
        assertFalse(MainActivity.isStart())
        // Set before the summary is created, so the -1 read afterwards shows that creating it
        // resets the value.
        SharedPrefs.put("oldselect", 1)
        val summary = Host.next() as ConnectDetailsActivity
        assertNotEquals(0, summary.type)
        assertTrue(summary.intent.hasExtra("download") && summary.intent.hasExtra("upload"))
        assertEquals(-1, SharedPrefs.get<Int>("oldselect", 0))
        // Only the node just used stays pingable, so the reconnect must pick the same host and
        // reuse its profile.
        AdCache.nodeList.forEach { it.skipPing = it.ip != ip }
        Host.idle(1)
        assertEquals(ip, connect(main).first)
        assertEquals(1, PrivateDatabase.profileDao.listAll().size)
    }

    @Test
    fun withNoNodeToPingTheOptimalEntryKeepsItsServerAndConnects() {
        network(true)
        val main = launchMain()
        AdCache.nodeList.forEach { it.skipPing = true }
        AdCache.serverList[0].ip = hosts[1]
        main.binding.btnConnect.performClick()
        Host.idle(2)
        assertEquals(hosts[1], AdCache.serverList[0].ip)
        assertEquals(3, main.connectState)
    }

    @Test
    fun aProfileListThatSQLiteCannotReadFallsBackToANewProfile() {
        network(true)
        val main = launchMain()
        PrivateDatabase.profileDao.create(Profile())
        // A one-byte blob goes into the TEXT host column, which SQLite keeps as a blob, so reading
        // profiles back as strings fails and the app must create a new profile.
        ServiceController.deviceStorage.openOrCreateDatabase("config.db", 0, null)
            .use { it.execSQL("UPDATE Profile SET host = ?", arrayOf(byteArrayOf(0))) }
        SharedPrefs.put("newselect", 1)
        main.binding.btnConnect.performClick()
        Host.idle(2)
        assertEquals(3, main.connectState)
        assertEquals(AdCache.serverList[1].ip, PrivateDatabase.profileDao.get(DataStore.publicStore.getLong("profileId")!!)!!.host)
    }

    @Test
    fun liveDetailsTickTheConnectTimeAndShowPushedTraffic() {
        // 3,664,000 ms is 1 h 1 min 4 s, so one second later the screen shows 01:01:05 and then
        // 01:01:06.
        SharedPrefs.put("connectTime", ShadowSystem.currentTimeMillis() - 3664000)
        val b = (Host.launch(Intent(Host.app, ConnectDetailsActivity::class.java)) as ConnectDetailsActivity).binding
        Host.idle(1)
        assertEquals("01:01:05", b.tvConnectTime.text.toString())
        Host.idle(1)
        assertEquals("01:01:06", b.tvConnectTime.text.toString())
        fun shows(down: Long, up: Long, vararg texts: String) {
            MainActivity.trafficListener!!.onTrafficUpdate(0, TrafficStats(down, up))
            assertEquals(texts.toList(), listOf(b.tvDownload, b.tvDownloadUnit, b.tvUpload, b.tvUploadUnit).map { it.text.toString() })
        }
        // Units step by 1024: 1536 is 1.5 kb/s, 1610612736 is 1.5 × 1024³ shown as 1.5 gb/s, and
        // 512 and 0 stay in b/s.
        shows(512, 1536, "512", "b/s", "1.5", "kb/s")
        shows(1610612736, 0, "1.5", "gb/s", "0", "b/s")
    }

    @Test
    fun clickActionIgnoresASecondClickWithinOneSecond() {
        var clicks = 0
        val view = View(Host.app).apply { setClickAction { clicks++ } }
        Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(view)
        // The second click comes at the same looper time and is dropped; after Host.idle(1) a
        // click counts again.
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        Host.idle(1)
        view.performClick()
        assertEquals(2, clicks)
    }
}
