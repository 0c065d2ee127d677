package traffic

/** Bytes per second received and sent through the VPN. */
data class TrafficStats(val download: Long, val upload: Long)
