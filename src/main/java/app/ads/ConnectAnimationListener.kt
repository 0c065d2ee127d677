/*
 * Drives the progress bar and, on the final frame, acts on the mode. Mode 1 finds or creates a
 * stored profile for the server index saved in SharedPrefs, switches ServiceController to it and
 * starts the service. Mode 2 sends a close broadcast. Both modes set activity.connectState before
 * calling updateConnectState; any other mode only moves the bar.
 */
package app.ads

import android.animation.ValueAnimator
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException

import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.elridex.arrowvpn.ui.MainActivity

import java.io.IOException

import databinding.MainBinding
import core.ServiceController
import db.Log2
import ads.AdCache
import manager.Logger
import ads.SharedPrefs

class ConnectAnimationListener(private val binding: MainBinding,private val mode:Int,val activity:MainActivity):ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.animatedValue as Float
        // In mode 2 the bar runs backwards: an animated value of 0.25 shows as 0.75.
        binding.progressView.setProgress(if (mode == 2)1-progress else progress)
        // The connect or disconnect work runs only on frames whose value has reached 1.
        if (progress >= 1) {
            if (mode == 1) {
                activity.connectState=1
                val list = try {
                    PrivateDatabase.profileDao.listAll()
                } catch (e: SQLiteCantOpenDatabaseException) {
                    // This catch must stay before the SQLException one, because
                    // SQLiteCantOpenDatabaseException is a subclass of it. A database that cannot
                    // be opened is rethrown as IOException, while other SQL errors are logged and
                    // give null.
                    throw IOException(e)
                } catch (e: SQLException) {
                    Log2.warn(e)
                    null
                }
                // A null list counts as empty, so no host matches and a new profile is created
                // below.
                val servers = list ?: ArrayList()
                // An index outside the server list throws.
                val selectVpn = SharedPrefs.get("newselect", 0)
                val selectVpnInfo = AdCache.serverList[selectVpn]
                Logger.d("本地获取IP:"+selectVpnInfo.ip)

                // A server is matched by host. If none matches, a new profile is stored and its id
                // is set from what create() returns.
                var serverConfig = servers.find { it.host == selectVpnInfo.ip }
                if (serverConfig == null) {
                    serverConfig = Profile()
                    serverConfig.password = selectVpnInfo.password ?: ""
                    serverConfig.host = selectVpnInfo.ip ?: ""
                    serverConfig.name = selectVpnInfo.name
                    serverConfig.method = selectVpnInfo.method ?: ""
                    serverConfig.plugin = selectVpnInfo.plugin ?: ""
                    serverConfig.id = 0L
                    // If nextOrder() returns null, the order is 0.
                    serverConfig.userOrder = PrivateDatabase.profileDao.nextOrder() ?: 0L
                    serverConfig.id = PrivateDatabase.profileDao.create(serverConfig)
                }
                var profileById = try {
                    PrivateDatabase.profileDao.get(serverConfig.id)
                } catch (e: SQLiteCantOpenDatabaseException) {
                    throw IOException(e)
                } catch (e: SQLException) {
                    Log2.warn(e)
                    null
                }
                // If the lookup failed or found nothing, a blank profile is created and its
                // generated id is used instead.
                if (profileById == null) {
                    profileById = Profile()
                    profileById.id = 0L
                    profileById.userOrder = PrivateDatabase.profileDao.nextOrder() ?: 0L
                    profileById.id = PrivateDatabase.profileDao.create(profileById)
                }
                ServiceController.switchProfile(profileById.id)
                ServiceController.startService()

                Logger.d("当前连接的IP:" +serverConfig.host)
                activity.updateConnectState(3)
            } else if (mode == 2) {
                activity.connectState=2
                // setPackage limits the close broadcast to receivers in this app's own package.
                ServiceController.app.sendBroadcast(Intent("com.github.shadowsocks.CLOSE")
                    .setPackage(ServiceController.app.packageName))
                activity.updateConnectState()
            }
        }
    }
}
