/*
 * Holds one server entry, the display name and flag key derived from it in parameter order, and
 * the ping result that optimal-node selection writes into it.
 */
package model

import com.elridex.arrowvpn.bean.OptomalItem

/**
 * A server of the list. The password comes with its server entry, so copying server carries it;
 * flag names the country's mipmap, such as "unitedkingdom" for "United Kingdom".
 */
class ServerInfo(
    var server: OptomalItem? = null,
    var name: String = server?.name ?: "",
    var flag: String = name.lowercase().replace(" ", ""),
    var ip: String = server?.host ?: "",
    var port: Int = server?.remotePort ?: 0,
    var method: String = server?.method ?: ""
) {
    val password get() = server?.password
    val plugin: String? = null
    var skipPing = false
    /**
     * 9999 means no ping result, the same value firstSequenceVpn writes for a failed ping.
     */
    var pingMs = 9999f
}
