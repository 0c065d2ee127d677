/*
 * Shows the selected server together with the connection's elapsed time and traffic, in one of two
 * modes chosen by the "type" extra. In the default mode the screen is live: a coroutine refreshes
 * the elapsed time every second, and the activity registers as MainActivity's static traffic
 * listener to receive speed updates. It unregisters in onDestroy only if it is still the
 * registered one. Any other type shows a fixed snapshot using intent extras and orange time text,
 * and also writes -1 to "oldselect". Both modes request a Result-placement native ad.
 */
package com.elridex.arrowvpn.ui

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.freevpn.arrowvpn.fastspeed.R
import base.BaseActivity
import com.google.android.gms.ads.nativead.NativeAd
import app.ads.NativeAdShower
import databinding.ActivityConnectDetailsBinding
import ext.bindSpeedText
import ext.showSelectedNode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.TrafficListener
import ads.AdManager.AdPlacement
import ads.SharedPrefs
import manager.loadAdIfNeeded
import traffic.TrafficStats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class ConnectDetailsActivity : BaseActivity<ActivityConnectDetailsBinding>(), TrafficListener {
    override fun createBinding(): ActivityConnectDetailsBinding = ActivityConnectDetailsBinding.inflate(layoutInflater)
    /**
     * Read once at creation, so every later elapsed-time value is measured from this stored start.
     */
    private val connectTime = SharedPrefs.get("connectTime", 0L)
    var currentNativeAd: NativeAd? = null
    var type = DEFAULT_TYPE

    companion object {
        const val DEFAULT_TYPE = 0
    }
    override fun initData() {
        type = intent.getIntExtra("type", DEFAULT_TYPE)
        binding.ivConnectIcon.showSelectedNode(binding.tvConnectName,true)
        if (type == DEFAULT_TYPE) {
            // lifecycleScope cancels the loop when the activity is destroyed. The first update
            // comes only after one second.
            lifecycleScope.launch {
                launch {
                    while (true) {
                        delay(1000)//execute every 1 second
                        binding.tvConnectTime.text = formatElapsed()
                    }
                }
            }
            binding.tvConnectTime.setTextColor(ContextCompat.getColor(this, R.color.white))
            // This is a static reference, so onDestroy must clear it to stop updates to a dead
            // screen.
            MainActivity.trafficListener = this
        }else {
            binding.tvConnectTime.text = formatElapsed()
            binding.tvConnectTime.setTextColor(ContextCompat.getColor(this, R.color.colorfd7c49))
            binding.tvDownload.bindSpeedText(binding.tvDownloadUnit,intent.getLongExtra("download", 0))
            binding.tvUpload.bindSpeedText(binding.tvUploadUnit,intent.getLongExtra("upload", 0))
            // Only the snapshot mode resets "oldselect".
            SharedPrefs.put("oldselect", -1)
        }
        loadAdIfNeeded(
            AdPlacement.Result,
            NativeAdShower(this)
        )
    }

    override fun setupContent() {
        setupTitleBar("Server")
    }

    /**
     * The formatter uses GMT so no zone offset is added to the duration. For example, 3,665,000 ms
     * gives "01:01:05". Hours wrap after 24.
     */
    fun formatElapsed(): String {
        val now = System.currentTimeMillis() - connectTime
        val timeConversion = SimpleDateFormat("HH:mm:ss")
        timeConversion.timeZone = TimeZone.getTimeZone("GMT")
        return timeConversion.format(Date(now))
    }

    override fun onDestroy() {
        super.onDestroy()
        currentNativeAd?.destroy()
        // The identity check means a newer instance that has already registered is left in place.
        if (MainActivity.trafficListener === this) MainActivity.trafficListener = null
    }

    /**
     * Called by whoever holds MainActivity.trafficListener. Each call overwrites both the value
     * views and the unit views with the latest download and upload figures.
     */
    override fun onTrafficUpdate(
        timestamp: Long,
        stats: TrafficStats
    ) {
        val download = stats.download
        val upload = stats.upload
        binding.tvDownload.bindSpeedText(binding.tvDownloadUnit,download)
        binding.tvUpload.bindSpeedText(binding.tvUploadUnit,upload)
    }
}
