/*
 * Sets up the app when each process starts and tracks whether the app is in the foreground so a
 * splash screen can be shown again. In the main process, onCreate registers the activity lifecycle
 * callbacks, resets the daily ad state when the day changes and starts loading ads. The callbacks
 * share activityCount, splashPending, firstOpen and delayJob. When the count of started activities
 * drops to zero and stays there for three seconds, a splash is queued, and the next activity start
 * launches it. Every process then configures ServiceController, moves stored data to device
 * storage, refreshes the acl assets and creates notification channels.
 */
package com.elridex.arrowvpn

import acl.Acl
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import boot.DirectBoot
import com.freevpn.arrowvpn.fastspeed.R
import com.github.shadowsocks.subscription.SubscriptionService
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.elridex.arrowvpn.ui.MainActivity
import com.elridex.arrowvpn.ui.SplashActivity
import common.ActivityStack
import common.AdLoader
import ads.AdManager
import ads.AdManager.AdPlacement
import common.AdPreloader
import ads.SharedPrefs
import core.ServiceController
import db.Log2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.properties.Delegates
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import preference.DataStore
import util.Config

class APP : Application() {
    companion object {
        /**
         * Goes up in onActivityStarted and down in onActivityStopped, so it counts activities that
         * are started but not yet stopped.
         */
        var activityCount = 0
        /**
         * Assigned only in the main process. Reading it before then, for example through
         * isFirstOpen in another process, throws IllegalStateException because of
         * Delegates.notNull.
         */
        var context: APP by Delegates.notNull()
        val isForeground: Boolean
            get() = activityCount > 0

        /** False for the splash that is shown on return from background. */
        fun isFirstOpen() = context.firstOpen
    }

    /**
     * Set by the background timer and cleared by the next onActivityStarted, which then shows the
     * splash once.
     */
    var splashPending = false
    var firstOpen = true
    var remoteConfig: FirebaseRemoteConfig? = null
    /**
     * Holds the pending three-second background timer so that a new activity start can cancel it.
     */
    var delayJob: Job? = null

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            ActivityStack.activities.add(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            // A return within three seconds cancels the timer. For example, a stop at 0 s takes
            // the count to 0 and a start at 2 s cancels the job, so no splash is queued and
            // firstOpen stays true.
            delayJob?.cancel()
            activityCount++
            if (splashPending) {
                splashPending = false
                AdPreloader.preload(AdPlacement.Main)
                AdPreloader.preload(AdPlacement.Connect)
                AdPreloader.preload(AdPlacement.Result)
                // The flag is required because this runs on the Application context rather than an
                // Activity context. The "init" extra marks the launch as a return from the
                // background.
                startActivity(
                    Intent(
                        APP.context,
                        SplashActivity::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("init", true)
                )
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            // The pre-decrement means the timer starts only when the count moves from 1 to 0. A
            // new activity usually starts before the old one stops, so switching between screens
            // never reaches zero.
            if (--activityCount == 0) {
                delayJob = GlobalScope.launch {
                    delay(3000)
                    // app went to background
                    splashPending = true
                    firstOpen = false
                    // Closes any splash and ad screens still open, so returning to the app shows a
                    // fresh splash instead of a stale ad.
                    ActivityStack.finishActivity(SplashActivity::class.java)
                    ActivityStack.finishActivity(AdActivity::class.java)
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            ActivityStack.activities.remove(activity)
            activity.finish()
        }
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        remoteConfig = Firebase.remoteConfig
        // Finds the running-process entry for this pid and compares its name with the
        // application's process name. Other processes, or a pid that is not listed, skip the ad
        // and lifecycle setup.
        val currentPid = android.os.Process.myPid()
        val processName = packageManager.getApplicationInfo(packageName, 0).processName
        val isMainProcess = if (processName != null) {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val process = activityManager.runningAppProcesses.find { it.pid == currentPid }
            process != null && process.pid == currentPid && process.processName == processName
        } else false
        if (isMainProcess) {
            context = this

            registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Config.saveLanguage(applicationContext, "en")
            }
            // reset the daily ad state when the stored date is not today
            val savedDate = SharedPrefs.get(AdManager.dateKey, "")
            // Compares the stored yyyy-MM-dd string with today's date. On a mismatch it stores
            // today's date and resets all five placements, so the reset runs at most once per day.
            if (savedDate != SimpleDateFormat("yyyy-MM-dd").format(Date())) {
                SharedPrefs.put(AdManager.dateKey, SimpleDateFormat("yyyy-MM-dd").format(Date()))
                AdManager.resetDailyState("Start", true)
                AdManager.resetDailyState("Main", true)
                AdManager.resetDailyState("Connect", true)
                AdManager.resetDailyState("Result", true)
                AdManager.resetDailyState("Server", true)
            }
            // The fetch runs in the background and its result is not awaited here.
            remoteConfig?.fetchAndActivate()
            MobileAds.initialize(this)
            // Each placement that has a non-null ad list starts loading with an empty completion
            // callback.
            AdManager.getAdList(AdPlacement.Start)?.let {
                AdLoader.loadAds(it, AdPlacement.Start) {}
            }
            AdManager.getAdList(AdPlacement.Main)?.let {
                AdLoader.loadAds(it, AdPlacement.Main) {}
            }
            AdManager.getAdList(AdPlacement.Connect)?.let {
                AdLoader.loadAds(it, AdPlacement.Connect) {}
            }
            AdManager.getAdList(AdPlacement.Result)?.let {
                AdLoader.loadAds(it, AdPlacement.Result) {}
            }
        }
        // The rest of onCreate runs in every process, including the ones that skipped the block
        // above.
        val configureClass = MainActivity::class
        ServiceController.app = this
        ServiceController.configureIntent = { context: Context -> Intent(context, configureClass.java) }
        if (Build.VERSION.SDK_INT >= 24) {
            // move the database and the user rules to device storage
            ServiceController.deviceStorage.moveDatabaseFrom(this, "config.db")
            // Copies the user rules from the file found with this context into the file from the
            // one-argument lookup, then deletes the source so the copy happens only once.
            val rules = Acl.getFile("custom-rules-user", this)
            if (rules.canRead()) {
                Acl.getFile("custom-rules-user").writeText(rules.readText())
                rules.delete()
            }
        }
        // enable coroutines debug mode
        System.setProperty("kotlinx.coroutines.debug", "on")
        // The unlock handler runs only when direct boot support is enabled and the user is already
        // unlocked.
        if (Build.VERSION.SDK_INT >= 24 && DataStore.directBootAware && ServiceController.user.isUserUnlocked) {
            DirectBoot.onUserUnlocked()
        }
        // handle assets updating
        if ((DataStore.publicStore.getLong("assetUpdateTime") ?: -1L) != ServiceController.packageInfo.lastUpdateTime) {
            val assetManager = assets
            try {
                for (file in assetManager.list("acl")!!) {
                    assetManager.open("acl/$file").use { input ->
                        FileOutputStream(File(ServiceController.deviceStorage.noBackupFilesDir, file)).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            } catch (e: IOException) {
                Log2.warn(e)
            }
            DataStore.publicStore.putLong("assetUpdateTime", ServiceController.packageInfo.lastUpdateTime)
        }

        // On API 28 and above the VPN channel uses minimum importance, and on API 26–27 it uses
        // low importance.
        if (Build.VERSION.SDK_INT >= 26) ServiceController.notificationManager.apply {
            createNotificationChannels(
                listOf(
                    NotificationChannel(
                        "service-vpn",
                        ServiceController.app.getText(R.string.service_vpn),
                        if (Build.VERSION.SDK_INT >= 28) NotificationManager.IMPORTANCE_MIN else NotificationManager.IMPORTANCE_LOW
                    ),
                    NotificationChannel(
                        "service-proxy",
                        ServiceController.app.getText(R.string.service_proxy),
                        NotificationManager.IMPORTANCE_LOW
                    ),
                    NotificationChannel(
                        "service-transproxy",
                        ServiceController.app.getText(R.string.service_transproxy),
                        NotificationManager.IMPORTANCE_LOW
                    ), SubscriptionService.notificationChannel
                )
            )
            // Removes the "service-nat" channel so it does not appear among the app's channels.
            deleteNotificationChannel("service-nat")
        }

    }
}
