/*
 * Runs the home screen's connection as a small state machine. The button calls connect or animate,
 * and updateConnectState applies the new state. When it sees the step from connecting to
 * connected, it shows the Connect ad before the details screen; the step from disconnecting to
 * disconnected opens the summary. Traffic from ServiceController is kept in traffic, passed on to
 * trafficListener, and sent to the details screen as extras. The server row opens
 * CheckNodeActivity with this screen as its selection listener.
 */
package com.elridex.arrowvpn.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.ads.AdDismissListener
import app.ads.ConnectAnimationListener
import app.ads.connectCoroutine
import app.ads.initDataAd
import ads.AdManager
import ads.AdManager.AdPlacement
import ads.SelectionStore
import ads.SharedPrefs
import base.BaseActivity
import com.freevpn.arrowvpn.fastspeed.R
import com.google.android.gms.ads.nativead.NativeAd
import core.ServiceController
import databinding.MainBinding
import ext.isNetworkAvailable
import ext.setClickAction
import ext.showSelectedNode
import kotlinx.coroutines.launch
import listener.SelectListener
import listener.TrafficListener
import manager.showAd
import traffic.TrafficStats

/**
 * connectState: 0 disconnected, 1 connecting, 2 disconnecting, 3 connected.
 */
class MainActivity : BaseActivity<MainBinding>(), SelectListener {
    override fun createBinding() = MainBinding.inflate(layoutInflater)
    var connectState = 0
    var isAdInitialized = false
    var isAdDisplayed = false
    var currentNativeAd: NativeAd? = null
    /**
     * Replaced on every service callback and used only for the extras of the details screen.
     */
    private var traffic = TrafficStats(0, 0)

    companion object {
        // Kept in the companion so a recreated MainActivity still starts as connected.
        private var started = false
        fun isStart() = started
        // Gets each update with a timestamp; while it is null, updates are only stored in traffic.
        var trafficListener: TrafficListener? = null
    }

    override fun setupContent() {
        setupTitleBar(getString(R.string.app_name), false)
    }

    override fun initData() {
        binding.ivServer.showSelectedNode(binding.tvServer, true)
        // Shows the connected look again when the service was already up; otherwise it resets to
        // 0.
        updateConnectState(if (started) 3 else 0)
        // Setting this replaces any callback from an earlier instance of the screen.
        ServiceController.trafficCallback = { download, upload ->
            traffic = TrafficStats(download, upload)
            trafficListener?.onTrafficUpdate(System.currentTimeMillis(), traffic)
        }
        binding.llServer.setClickAction {
            // Set before the list opens, so its choice comes back to this instance through
            // onSelected.
            CheckNodeActivity.selectListener = this@MainActivity
            startActivity(Intent(this@MainActivity, CheckNodeActivity::class.java))
        }
        binding.btnConnect.setClickAction {
            // Taps during states 1 and 2 do nothing, so an animation is never started twice.
            if (connectState == 0) connect() else if (connectState == 3) animate(2)
        }
        lifecycleScope.launch { initDataAd() }
    }

    private fun connect() {
        // Without a network, only a toast appears and connectState stays 0.
        if (!isNetworkAvailable(this)) return Toast.makeText(this, "No network", Toast.LENGTH_SHORT).show()
        connectState = 1
        binding.btnConnect.text = "Connecting"
        lifecycleScope.launch {
            // A stored selection of 0, the first row, runs connectCoroutine before the animation;
            // other rows go straight to it.
            if (SharedPrefs.get("newselect", 0) == 0) connectCoroutine()
            animate(1)
        }
    }

    /** Mode 1 runs the connect animation, mode 2 the disconnect one. */
    private fun animate(mode: Int) {
        // Mode 1 needs no change here, since connect has already set state 1.
        if (mode == 2) connectState = 2
        ValueAnimator.ofFloat(0f, 1f).apply {
            // Lasts 1500 ms; ConnectAnimationListener is handed the mode and this activity.
            duration = 1500
            addUpdateListener(ConnectAnimationListener(binding, mode, this@MainActivity))
        }.start()
    }

    /**
     * A finished connect stores "connectTime" and shows the Connect ad before the live details; a
     * finished disconnect opens the summary.
     */
    fun updateConnectState(state: Int = 0) {
        // The old state is kept so the transition can be checked after connectState is
        // overwritten.
        val from = connectState
        connectState = state
        // started is true only for state 3, so states 1 and 2 count as not started.
        started = state == 3
        binding.btnConnect.text = if (started) "Disconnect" else "Connect"
        // The ring is either full or empty here; any fill in between comes from the animation
        // listener.
        binding.progressView.setProgress(if (started) 1f else 0f)
        if (from == 1 && state == 3) {
            // Stored as a Long in milliseconds.
            SharedPrefs.put("connectTime", System.currentTimeMillis())
            val ad = AdManager.getAd(AdPlacement.Connect)
            // With no cached ad, or when the cap is reached, the details open at once; otherwise
            // they open when the ad is dismissed.
            if (ad != null) showAd(this, ad, callback = AdDismissListener(this)) else openConnectDetails()
        } else if (from == 2 && state == 0) {
            // Type 1 opens the summary after a disconnect, not the live details.
            openConnectDetails(1)
        }
    }

    /**
     * Always sends the latest traffic counters, which stay 0 and 0 until the service reports.
     */
    fun openConnectDetails(type: Int = ConnectDetailsActivity.DEFAULT_TYPE) = startActivity(
        Intent(this, ConnectDetailsActivity::class.java).putExtra("type", type)
            .putExtra("download", traffic.download).putExtra("upload", traffic.upload)
    )

    /** The list stored its choice as "oldselect"; it becomes the server to connect. */
    override fun onSelected(position: Int, name: String, refresh: Boolean) {
        // A choice that was never stored reads as 0.
        SelectionStore.setNewSelect(SharedPrefs.get("oldselect", 0))
        if (refresh) binding.ivServer.showSelectedNode(binding.tvServer, true)
        // A position of -1 never disconnects. Any other position while connected starts the
        // disconnect animation.
        if (position != -1 && connectState == 3) animate(2)
    }
}
