/*
 * Holds two lists of server entries, read from the JSON keys smart_servers and arrow_servers, each
 * empty by default.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OptimalBean(
    @Json(name = "smart_servers")
    val smartServers: MutableList<OptomalItem> = ArrayList(),
    @Json(name = "arrow_servers")
    val arrowServers: MutableList<OptomalItem> = ArrayList()
)
