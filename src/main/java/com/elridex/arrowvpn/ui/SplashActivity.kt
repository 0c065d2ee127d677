/*
 * Shows the splash: a 10-second progress animation and an ad-loading coroutine both run with this
 * activity. onSplashFinished acts only once, then either opens MainActivity or just finishes.
 * onPause and onResume keep isAdDisplayed true for as long as another window covers the splash.
 */
package com.elridex.arrowvpn.ui

import android.animation.ValueAnimator
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.ads.SplashProgressListener
import app.ads.splashLoadAdCoroutine
import base.BaseActivity
import databinding.ActivitySplashBinding
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity<ActivitySplashBinding>() {
    override fun createBinding() = ActivitySplashBinding.inflate(layoutInflater)
    var progressAnimator: ValueAnimator? = null
    var isWaitingForAd = true
    /**
     * True while another window, such as an ad, covers the splash, so no ad is shown over it.
     */
    var isAdDisplayed = false
    private var finished = false

    override fun initData() {
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The animation lasts 10 seconds, and SplashProgressListener gets every frame.
            duration = 10_000
            addUpdateListener(SplashProgressListener(this@SplashActivity))
            start()
        }
        // Tied to lifecycleScope, so the ad coroutine is cancelled when the splash is destroyed.
        lifecycleScope.launch { splashLoadAdCoroutine(this@SplashActivity) }
    }

    /**
     * Acts once: opens MainActivity, or, when started with "init" on return from background,
     * goes back to where the user was.
     */
    fun onSplashFinished() {
        // A second call returns at once, so MainActivity is never started twice.
        if (finished) return
        finished = true
        isWaitingForAd = false
        // When "init" is true, no new screen opens; finish reveals the activity underneath.
        if (!intent.getBooleanExtra("init", false)) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Cleared only on resume, so it stays true while anything else is in front.
        isAdDisplayed = false
    }

    override fun onPause() {
        super.onPause()
        isAdDisplayed = true
    }
}
