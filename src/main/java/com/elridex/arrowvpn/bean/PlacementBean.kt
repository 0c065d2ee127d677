/*
 * Groups ad entries into five placement lists keyed in JSON by snake_case names such as
 * arrow_start; each list defaults to empty when its key is absent.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlacementBean(
    @Json(name = "arrow_start") val arrowStart: List<AdvertisementTypeBean> = ArrayList(),
    @Json(name = "arrow_main") val arrowMain: List<AdvertisementTypeBean> = ArrayList(),
    @Json(name = "arrow_connect") val arrowConnect: List<AdvertisementTypeBean> = ArrayList(),
    @Json(name = "arrow_result") val arrowResult: List<AdvertisementTypeBean> = ArrayList(),
    @Json(name = "arrow_server") val arrowServer: List<AdvertisementTypeBean> = ArrayList()
)
