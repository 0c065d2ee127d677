/*
 * Checks the Moshi mapping of the ad configuration bean and the server list bean: exact round
 * trips, defaults for missing keys, skipping of unknown keys, and failure on explicit nulls or on
 * a server entry without port_number.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BeanJsonAdaptersTest {
    private val moshi = Moshi.Builder().build()
    private val ads = moshi.adapter(AdvertisementBean::class.java)
    private val optimal = moshi.adapter(OptimalBean::class.java)

    @Test
    fun readsAndWritesAdvertisementBean() {
        val json = """{"show":3,"click":2,"dqw":{"arrow_start":[{"sour":"max","weight":2,"type":"open",""" +
            """"adid":"x","time":5}],"arrow_main":[],"arrow_connect":[],"arrow_result":[],"arrow_server":[]}}"""
        val bean = ads.fromJson(json)!!
        assertEquals(AdvertisementBean(3, 2, PlacementBean(arrowStart = listOf(AdvertisementTypeBean("max", 2, "open", "x", 5)))), bean)
        // Writing gives back the input text exactly, so every placement list, even an empty one,
        // is written, in this key order.
        assertEquals(json, ads.toJson(bean))
        // Missing keys take defaults, and the unknown key "extra" is skipped along with its array
        // value.
        assertEquals(AdvertisementBean(click = 1, dqw = PlacementBean(arrowMain = listOf(AdvertisementTypeBean(adid = "y")))),
            ads.fromJson("""{"click":1,"extra":[0],"dqw":{"arrow_main":[{"adid":"y"}]}}"""))
    }

    @Test
    fun readsAndWritesOptimalBean() {
        val json = """{"smart_servers":[{"encrypttion_way":"aes","port_number":443,"pass_word":"pw",""" +
            """"city_name":"Tokyo","ip":"1.2.3.4"}],"arrow_servers":[]}"""
        val bean = optimal.fromJson(json)!!
        assertEquals(OptimalBean(mutableListOf(OptomalItem("aes", 443, "pw", "Tokyo", "1.2.3.4")), mutableListOf()), bean)
        assertEquals(json, optimal.toJson(bean))
        // Only port_number is given; the string fields may default, unlike the port, as the
        // failing cases below show.
        assertEquals(OptimalBean(arrowServers = mutableListOf(OptomalItem(remotePort = 80))),
            optimal.fromJson("""{"arrow_servers":[{"port_number":80,"extra":1}]}"""))
    }

    @Test
    fun nullsAndMissingPortFail() {
        // A null is refused rather than taken as the default, for counters, lists and fields
        // inside entries alike.
        listOf("""{"show":null}""", """{"dqw":{"arrow_start":null}}""", """{"dqw":{"arrow_main":[{"sour":null}]}}""")
            .forEach { assertThrows(JsonDataException::class.java) { ads.fromJson(it) } }
        listOf("""{"smart_servers":null}""", """{"smart_servers":[{"ip":"1.2.3.4"}]}""",
            """{"smart_servers":[{"encrypttion_way":"a","pass_word":"b","city_name":"c","ip":"d"}]}""")
            .forEach { assertThrows(JsonDataException::class.java) { optimal.fromJson(it) } }
    }
}
