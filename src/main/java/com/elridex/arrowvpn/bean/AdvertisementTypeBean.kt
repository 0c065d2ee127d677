/*
 * Describes one ad entry: source, weight, type, id and time, each with a default.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdvertisementTypeBean(
    val sour: String = "admob",
    val weight: Int = 1,
    val type: String = "",
    val adid: String = "",
    val time: Long = 0
)
