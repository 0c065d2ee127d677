/*
 * Stand-in for the shadowsocks core library (not served): the app's handle on its context, device
 * storage and VPN service. The tunnel itself is a device and is not rebuilt: see
 * com.github.shadowsocks.bg.VpnService.
 */
package core

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.UserManager
import com.github.shadowsocks.bg.VpnService
import preference.DataStore

object ServiceController {
    lateinit var app: Application
    lateinit var configureIntent: (Context) -> Intent

    /** Storage that is readable before the user unlocks the device. */
    val deviceStorage: Context get() = app.createDeviceProtectedStorageContext()
    val user: UserManager get() = app.getSystemService(UserManager::class.java)
    val packageInfo: PackageInfo get() = app.packageManager.getPackageInfo(app.packageName, 0)
    val notificationManager: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

    /** Gets the download and upload bytes per second that the running VPN service reports. */
    var trafficCallback: ((Long, Long) -> Unit)? = null

    fun switchProfile(id: Long) = DataStore.publicStore.putLong("profileId", id)

    fun startService() {
        app.startService(Intent(app, VpnService::class.java))
    }
}
