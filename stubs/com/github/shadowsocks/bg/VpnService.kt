/*
 * Stand-in for the shadowsocks core library's VPN service: the tunnel is a device and is not
 * rebuilt. It takes the switched profile, reports the device's traffic each second
 * (android.net.TrafficStats deltas) to ServiceController.trafficCallback, and stops on the
 * broadcast "com.github.shadowsocks.CLOSE".
 */
package com.github.shadowsocks.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import core.ServiceController
import preference.DataStore

class VpnService : Service() {
    var profile: Profile? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var received = TrafficStats.getTotalRxBytes()
    private var sent = TrafficStats.getTotalTxBytes()

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopSelf()
    }

    private val report = object : Runnable {
        override fun run() {
            val rx = TrafficStats.getTotalRxBytes()
            val tx = TrafficStats.getTotalTxBytes()
            ServiceController.trafficCallback?.invoke(rx - received, tx - sent)
            received = rx
            sent = tx
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Returns no binder, while the library's VPN service binds its own interface.
     */
    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        registerReceiver(closeReceiver, IntentFilter("com.github.shadowsocks.CLOSE"), RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing profile just leaves profile null and the reports still start; the library's
        // service stops with an error when no profile is set.
        profile = PrivateDatabase.profileDao.get(DataStore.publicStore.getLong("profileId") ?: 0)
        handler.removeCallbacks(report)
        handler.postDelayed(report, 1000)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(report)
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }
}
