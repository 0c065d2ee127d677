/*
 * Turns the server JSON into two lists that are rebuilt only when the JSON text changes. Both
 * getters call load first, so each read picks up a new config.
 */
package ads

import com.elridex.arrowvpn.bean.OptimalBean
import model.ServerInfo

object AdCache {
    private var json: String? = null
    private val servers = ArrayList<ServerInfo>()
    private var nodes = emptyList<ServerInfo>()

    /** The servers shown and connected by index: the optimal entry 0, then arrow_servers. */
    val serverList: MutableList<ServerInfo>
        get() = servers.also { load() }

    /** The smart_servers pool behind the optimal entry. */
    val nodeList: List<ServerInfo>
        get() = load().let { nodes }

    /** Rebuilds both lists when the server JSON changes. */
    private fun load() {
        val text = configJson("server_config", "servers.json")
        // The first call always parses, since json starts as null.
        if (text == json) return
        json = text
        // A JSON literal null makes the !! throw; json is already updated by then.
        val bean = moshi.adapter(OptimalBean::class.java).fromJson(text)!!
        nodes = bean.smartServers.map { ServerInfo(it) }
        servers.clear()
        // This placeholder always sits at index 0, so three arrow_servers give a list of four.
        servers.add(ServerInfo(name = "Optimal Node", flag = ""))
        // servers is cleared and refilled in place, so callers holding the list see the new
        // contents.
        bean.arrowServers.mapTo(servers) { ServerInfo(it) }
    }
}
