/*
 * Callback interfaces for traffic rate updates and for the server choice made in the list.
 */
package listener

import traffic.TrafficStats

interface TrafficListener {
    fun onTrafficUpdate(timestamp: Long, stats: TrafficStats)
}

interface SelectListener {
    fun onSelected(position: Int, name: String, refresh: Boolean)
}
