/*
 * Robolectric tests for the server list: where its entries come from, flag lookup, the saved
 * choice, tapping rows while connected or not, leaving through the Server ad and picking the
 * optimal node. The choice is stored as oldselect and newselect in SharedPrefs and reported to
 * MainActivity through CheckNodeActivity.selectListener. Most tests use up the preloaded Server ad
 * first, so that leaving the list opens no ad.
 */
package com.elridex.arrowvpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import ads.AdCache
import ads.AdManager
import ads.AdManager.AdPlacement
import ads.SharedPrefs
import com.elridex.arrowvpn.ui.CheckNodeActivity
import com.elridex.arrowvpn.ui.MainActivity
import com.freevpn.arrowvpn.fastspeed.R
import com.google.android.gms.ads.AdActivity
import ext.firstSequenceVpn
import ext.getFlagResId
import ext.showSelectedNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /** The list, with its preloaded Server ad taken unless withAd. */
    private fun list(withAd: Boolean = false) = (Host.launch(Intent(Host.app, CheckNodeActivity::class.java)) as CheckNodeActivity)
        .also { if (!withAd) AdManager.getAd(AdPlacement.Server)?.let(AdManager::recordShown) }

    private fun CheckNodeActivity.tap(row: Int) {
        // Measuring and laying out the RecyclerView creates its view holders, which
        // findViewHolderForAdapterPosition needs; before layout it finds none.
        binding.rcView.measure(0, 0)
        binding.rcView.layout(0, 0, 480, 800)
        binding.rcView.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    @Test
    fun listComesFromRemoteConfigElseTheShippedJson() {
        // Without server_config the shipped JSON gives three list entries, Optimal Node first, and
        // three nodes.
        assertEquals(listOf("Optimal Node", "United Kingdom", "United States"), AdCache.serverList.map { it.name })
        assertEquals(listOf("127.0.0.1", "127.0.0.2", "127.0.0.3"), AdCache.nodeList.map { it.ip })
        // A remote config with one smart server and one named server replaces both lists:
        // smart_servers feed nodeList, and arrow_servers follow Optimal Node.
        Host.app.remoteConfig!!.setDefaultsAsync(mapOf("server_config" to """{"smart_servers":[{"ip":"127.0.0.9","port_number":1}],
            "arrow_servers":[{"ip":"127.0.0.8","port_number":2,"city_name":"Japan"}]}"""))
        assertEquals(listOf("Optimal Node", "Japan"), AdCache.serverList.map { it.name })
        assertEquals(listOf("127.0.0.9"), AdCache.nodeList.map { it.ip })
        // Clearing the defaults brings the three shipped entries back, so the list follows the
        // current config on each read.
        Host.app.remoteConfig!!.setDefaultsAsync(emptyMap())
        assertEquals(3, AdCache.serverList.size)
    }

    @Test
    fun flagsAndTheChosenServer() {
        // An empty country selected gives the optimal image, unitedkingdom has its own icon, and
        // unitedstates unselected finds none and falls back.
        assertEquals(R.mipmap.optimal_node, "".getFlagResId(true))
        assertEquals(R.mipmap.unitedkingdom_icon, "unitedkingdom".getFlagResId(false))
        assertEquals(R.mipmap.optimal_node_icon, "unitedstates".getFlagResId(false))
        val main = Host.launch(Intent(Host.app, MainActivity::class.java)) as MainActivity
        // newselect alone picks row 2; once oldselect is set it takes precedence.
        SharedPrefs.put("newselect", 2)
        main.binding.ivServer.showSelectedNode(main.binding.tvServer, true)
        assertEquals("United States", main.binding.tvServer.text.toString())
        SharedPrefs.put("oldselect", 1)
        main.binding.ivServer.showSelectedNode(main.binding.tvServer, true)
        assertEquals("United Kingdom", main.binding.tvServer.text.toString())
    }

    @Test
    fun tapWhileDisconnectedTakesTheRowAndTellsMain() {
        val main = Host.launch(Intent(Host.app, MainActivity::class.java)) as MainActivity
        // updateConnectState with no argument is what this test treats as disconnected.
        main.updateConnectState()
        CheckNodeActivity.selectListener = main
        val list = list()
        // Row 0 leaves the list open; row 1 closes it, stores 1 under both keys and makes main
        // show United Kingdom.
        list.tap(0)
        assertFalse(list.isFinishing)
        list.tap(1)
        assertTrue(list.isFinishing)
        assertEquals(1, SharedPrefs.get<Int>("oldselect", -1))
        assertEquals(1, SharedPrefs.get<Int>("newselect", -1))
        assertEquals("United Kingdom", main.binding.tvServer.text.toString())
    }

    @Test
    fun whileConnectedTheDialogAsksFirst() {
        val main = Host.launch(Intent(Host.app, MainActivity::class.java)) as MainActivity
        // State 3 is what this test treats as connected, so a tap first asks through a dialog.
        main.updateConnectState(3)
        CheckNodeActivity.selectListener = main
        val list = list()
        list.tap(2)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button keeps the list open and stores nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(list.isFinishing)
        assertEquals(-1, SharedPrefs.get<Int>("oldselect", -1))
        // A second of looper time passes before tapping again, the span setClickAction waits
        // before accepting another click.
        Host.idle(1)
        list.tap(2)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming stores row 2 as newselect and closes the list; two seconds later MainActivity
        // reports it is not started.
        Host.idle()
        assertTrue(list.isFinishing)
        assertEquals(2, SharedPrefs.get<Int>("newselect", -1))
        Host.idle(2)
        assertFalse(MainActivity.isStart())
    }

    @Test
    fun leavingShowsTheServerAdAndCompletesWhenItIsDismissed() {
        SharedPrefs.put("newselect", 2)
        // With the Server ad kept, back press opens it instead of closing; the list finishes only
        // once the ad activity is destroyed, and newselect 2 is then saved as oldselect.
        val list = list(withAd = true)
        list.onBackPressed()
        val ad = Host.next()
        assertTrue(ad is AdActivity)
        assertFalse(list.isFinishing)
        ad!!.finish()
        Host.destroy(ad)
        assertTrue(list.isFinishing)
        assertEquals(2, SharedPrefs.get<Int>("oldselect", -1))
    }

    @Test
    fun optimalNodeIsOneOfTheFastestPingedNodes() {
        // Clearing entry 0's ip makes the match below depend on the copy made by firstSequenceVpn.
        AdCache.serverList[0].ip = ""
        var called = false
        // runBlocking waits for every ping job, and the test expects every node to get a time
        // below 9999.
        runBlocking { firstSequenceVpn(AdCache.nodeList) { called = true } }
        // single requires exactly one node carrying the copied ip; its password and port must come
        // across with it, and no activity may be started.
        val chosen = AdCache.nodeList.single { it.ip == AdCache.serverList[0].ip }
        assertTrue(called)
        assertTrue(AdCache.nodeList.all { it.pingMs < 9999f })
        assertEquals(chosen.password, AdCache.serverList[0].password)
        assertEquals(chosen.port, AdCache.serverList[0].port)
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }
}
