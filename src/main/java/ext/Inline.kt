/*
 * Helpers used by the screens: formatting a byte rate into value and unit text, choosing the
 * optimal server by pinging candidates, resolving flag images, showing the saved choice, checking
 * connectivity and throttling clicks. firstSequenceVpn pings every candidate in parallel, sorts
 * them by reply time, picks one of the fastest at random and copies its address fields into entry
 * 0 of AdCache.serverList before calling back. showSelectedNode reads that same list at an index
 * taken from SharedPrefs, and getFlagResId turns a server's flag text into a mipmap id.
 */
package ext

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import ads.AdCache
import ads.SharedPrefs
import com.freevpn.arrowvpn.fastspeed.R
import com.elridex.arrowvpn.APP
import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import model.ServerInfo

/**
 * Picks the largest binary unit the rate reaches, in steps of 1024, and writes the number to this
 * view and the unit to tvUnit; for example 1536 gives "1.5" with "kb/s".
 */
fun AppCompatTextView.bindSpeedText(tvUnit: AppCompatTextView, speedBps: Long) {
    val tvSpeed = this
    if (speedBps >= 1024 * 1024 * 1024) {
        // Divides to one decimal place with ROUND_HALF_DOWN, so 1610612736 bytes shows as "1.5"
        // with unit "gb/s".
        tvSpeed.text = stripTrailingZeros(BigDecimal(speedBps.toString()).divide(BigDecimal((1024 * 1024 * 1024).toString()), 1, BigDecimal.ROUND_HALF_DOWN).toString())
        tvUnit.text = "gb/s"
    } else if (speedBps >= 1024 * 1024) {
        // 2097152 bytes divides to 2.0, which stripTrailingZeros shows as "2" with "mb/s".
        tvSpeed.text = stripTrailingZeros(BigDecimal(speedBps.toString()).divide(BigDecimal((1024 * 1024).toString()), 1, BigDecimal.ROUND_HALF_DOWN).toString())
        tvUnit.text = "mb/s"
    } else if (speedBps >= 1024) {
        // Only exact halves round down, so 1048575 bytes divides to 1023.999 and rounds up to
        // 1024.0, shown as "1024" with "kb/s" rather than moving to mb/s.
        tvSpeed.text = stripTrailingZeros(BigDecimal(speedBps.toString()).divide(BigDecimal((1024).toString()), 1, BigDecimal.ROUND_HALF_DOWN).toString())
        tvUnit.text = "kb/s"
    } else {
        // Below 1024, including zero and negative values, the raw number is shown as is.
        tvSpeed.text = speedBps.toString()
        tvUnit.text = "b/s"
    }
}

/**
 * Expects a decimal string; text that BigDecimal cannot parse throws NumberFormatException.
 */
fun stripTrailingZeros(value: String): String {
    // toPlainString keeps values such as 10 out of exponent form, while stripTrailingZeros turns
    // "2.0" into "2".
    return BigDecimal(value).stripTrailingZeros().toPlainString()  // stripTrailingZeros() 去掉多余末尾零
}

/**
 * Ping times are written into the ServerInfo objects of mList themselves; only the list is copied,
 * so callers see each pingMs afterwards.
 */
suspend fun firstSequenceVpn(mList: List<ServerInfo>, callback: () -> Unit) {
    val serverList = mutableListOf<ServerInfo>()
    serverList.addAll(mList)

    // Ping jobs run on IO threads and append concurrently, so the list is synchronized; until
    // sorted, its order is the order in which pings finish.
    val pingList = Collections.synchronizedList(mutableListOf<ServerInfo>())

    coroutineScope {
        serverList.forEach {
            // Each server gets its own job, and coroutineScope suspends until all of them
            // complete; an exception in one cancels the others and is rethrown from here.
            launch(Dispatchers.IO) {
                // Servers marked skipPing are neither pinged nor offered as candidates.
                if (!it.skipPing) {
                    //发送一次ping命令 超时时间1秒
                    val p = Runtime.getRuntime().exec("ping -c 1 -w 1 ${it.ip}")
                    val bReader = BufferedReader(InputStreamReader(p.inputStream))
                    // A zero exit status is taken as a reply; any other status leaves ms at 9999.
                    val status = p.waitFor()
                    val buf = StringBuilder()
                    // 9999 stands for a failed ping or a reply with no time, so such servers sort
                    // last.
                    var ms = 9999f
                    if (status == 0) {
                        var tempS: String? = null
                        // Lines are appended with no separator, so the search below runs over one
                        // joined string.
                        while (bReader.readLine().also { tempS = it } != null) {
                            buf.append(tempS)
                        }
                        val pingInfo = buf.toString()
                        //如果有 time=1ms 的字符串 则获取时间
                        val pos1: Int = pingInfo.indexOf("time=")
                        if (pos1 != -1) {
                            val pos2: Int = pingInfo.indexOf("ms")
                            // Takes the number between "time=" and the following "ms", so
                            // "time=12.3 ms" yields 12.3.
                            ms = pingInfo.substring(pos1 + 5, pos2).toFloat()
                        }
                    }
                    // The reader is closed and the process destroyed on both outcomes, after the
                    // exit status is known.
                    bReader.close()
                    p.destroy()
                    // pingMs is set before the server joins pingList, so the sort below always
                    // reads a final value.
                    it.pingMs = ms //设置ms
                    pingList.add(it)   //添加到里面
                }
            }
        }
    }

    //对此表进行排序
    if (pingList.size > 1) {
        // Sorts ascending by pingMs, which puts unanswered servers at 9999 last.
        pingList.sortWith { o1, o2 -> compareValues(o1.pingMs, o2.pingMs) }
    }

    // randMaxInit stays 0 for a list of zero or one server; randMax only holds the list size.
    var randMax = 0
    var randMaxInit = 0
    if (pingList.size > 1) {
        randMax = pingList.size
        // Picks at random among the three fastest servers, or among all of them when fewer than
        // three remain. With one server the index stays 0; with none, entry 0 keeps its server.
        randMaxInit = if (randMax >= 3) {
            (0..2).random()
        } else {
            (0 until randMax).random()
        }
    }

    //根据随机数获取其中一个节点
    val bFind = pingList.getOrNull(randMaxInit)

    //设置到第一个缓存节点
    if (bFind != null && AdCache.serverList.size > 0) {
        AdCache.serverList[0].ip = bFind.ip
        AdCache.serverList[0].port = bFind.port
        AdCache.serverList[0].server = bFind.server
        AdCache.serverList[0].method = bFind.method
    }

    // coroutineScope returns only after every ping job ends, so the callback sees the final
    // choice.
    callback()
}

/**
 * this is a flag text such as ServerInfo.flag; null or empty with select false falls through to
 * the name lookup below.
 */
fun String?.getFlagResId(select: Boolean): Int {
    val country = this
    if (country.isNullOrEmpty() && select) return R.mipmap.optimal_node

    // unitedkingdom is answered from R directly, for both variants, without a lookup by name.
    if (country == "unitedkingdom") {
        return if (select) R.mipmap.unitedkingdom else R.mipmap.unitedkingdom_icon
    } else {
        // Looks up the mipmap named after the country, with "_icon" appended when not selected. An
        // id of 0 means no match and falls back to the optimal node image.
        val resId = APP.context.resources.getIdentifier(country + if (select) "" else "_icon", "mipmap", APP.context.packageName)
        // For example "unitedstates" unselected looks for "unitedstates_icon" and, when that id is
        // 0, gets optimal_node_icon.
        return if (resId != 0) resId else if (select) R.mipmap.optimal_node else R.mipmap.optimal_node_icon
    }
}

/**
 * select picks the flag variant; the saved index must lie within AdCache.serverList, since
 * indexing past its end throws.
 */
fun AppCompatImageView.showSelectedNode(content: AppCompatTextView, select: Boolean) {
    val icon = this
    // "oldselect" wins. Only when it is unset (-1) is "newselect" used, defaulting to 0.
    var selected = SharedPrefs.get("oldselect", -1)
    if(selected == -1) selected = SharedPrefs.get("newselect", 0)

    val serverInfo = AdCache.serverList[selected]
    icon.setImageResource(serverInfo.flag.getFlagResId(select))
    content.setText(serverInfo.name)
}

fun isNetworkAvailable(context: Context): Boolean {
    // Only Wi-Fi, cellular or Ethernet transports count; a missing manager or null capabilities
    // gives false, as does a network with only some other transport.
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    connectivityManager?.let { manager ->
        val network = manager.activeNetwork
        val capabilities = manager.getNetworkCapabilities(network)
        return capabilities?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false
    }
    return false
}

/**
 * Each call installs a new listener with its own clickable flag, so the throttle is per view and
 * per call, never shared between views.
 */
fun View.setClickAction(onClick: View.() -> Unit) {

    var clickable = true

    // The local class captures clickable from the enclosing call, so the flag lives as long as
    // this listener.
    class ClickListener : View.OnClickListener {

        override fun onClick(v: View?) {

            if (clickable) {

                // Further clicks are ignored until 1000 ms after the handled one.
                clickable = false

                v?.onClick()//自定义方法

                // The action runs synchronously first; the flag is reset through the view's
                // message queue one second after that, not after any work the action starts.
                v?.postDelayed({

                    clickable = true

                }, 1000)

            }

        }

    }

    setOnClickListener(ClickListener())

}
