/*
 * One server entry mapped from JSON keys to method, remotePort, password, name and host; every
 * field except remotePort defaults to an empty string.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OptomalItem(
    @Json(name = "encrypttion_way")
    var method: String = "",
    @Json(name = "port_number")
    var remotePort: Int,
    @Json(name = "pass_word")
    var password: String = "",
    @Json(name = "city_name")
    var name: String = "",
    @Json(name = "ip")
    var host: String = ""
)
