/*
 * Holds show and click counts plus ad placements, all with defaults.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdvertisementBean(
    val show: Int = 0,
    val click: Int = 0,
    val dqw: PlacementBean = PlacementBean()
)
