/*
 * Reads and writes AdvertisementTypeBean as a JSON object with keys sour, weight, type, adid and
 * time. fromJson reads known keys through shared String, Int and Long adapters, clearing one bit
 * of mask0 per key, and skips the rest. With all five keys present it calls the primary
 * constructor. Otherwise it uses a cached reflective constructor that receives the mask and
 * applies the declared default to each key still marked. toJson always emits all five keys in
 * declaration order.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

class AdvertisementTypeBeanJsonAdapter(moshi: Moshi) : JsonAdapter<AdvertisementTypeBean>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sour", "weight", "type",
        "adid", "time")

    /**
     * One String adapter serves sour, type and adid.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sour")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "weight")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(),
        "time")

    /**
     * Filled lazily on the first object with a missing key; two threads may both look it up, and
     * either result works since they find the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<AdvertisementTypeBean>? = null

    /**
     * The 45 is only a starting capacity for the name string.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("AdvertisementTypeBean").append(')') }

    override fun fromJson(reader: JsonReader): AdvertisementTypeBean {
        var result: AdvertisementTypeBean

        var sour: String? = null
        var weight: Int = 0
        var type: String? = null
        var adid: String? = null
        var time: Long = 0
        // Bits 1, 2, 4, 8 and 16 stand for sour, weight, type, adid and time; a set bit means use
        // the default.
        var mask0: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // Null here throws rather than leaving sour to its default, so only an absent
                    // key yields admob.
                    sour = this.stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "sour",
                                "sour", reader)
                    mask0 = mask0 and (1.inv())
                }

                1 -> {
                    weight = this.intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "weight",
                                "weight", reader)
                    mask0 = mask0 and (2.inv())
                }

                2 -> {
                    type = this.stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "type",
                                "type", reader)
                    mask0 = mask0 and (4.inv())
                }

                3 -> {
                    adid = this.stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "adid",
                                "adid", reader)
                    mask0 = mask0 and (8.inv())
                }

                4 -> {
                    time = this.longAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "time",
                                "time", reader)
                    mask0 = mask0 and (16.inv())
                }
            }
        }
        reader.endObject()
        // -32: every property was read; otherwise the defaults constructor fills in the missing ones
        if (mask0 == -32) {
            // These casts cannot fail: mask -32 proves each string branch assigned its variable.
            result = AdvertisementTypeBean(sour as String, weight, type as String, adid as String, time)
        } else {
            var localConstructor: Constructor<AdvertisementTypeBean>? = constructorRef
            if (localConstructor == null) {
                localConstructor = AdvertisementTypeBean::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Example: JSON with only sour and adid leaves mask0 at -10, so weight becomes 1 while
            // type and time take their declared defaults.
            result = localConstructor.newInstance(sour, weight, type, adid, time, mask0, null)

        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: AdvertisementTypeBean?) {
        // A null bean cannot be written directly; the message points to nullSafe() for nullable
        // values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("sour")
        this.stringAdapter.toJson(writer, value_.sour)
        writer.name("weight")
        this.intAdapter.toJson(writer, value_.weight)
        writer.name("type")
        this.stringAdapter.toJson(writer, value_.type)
        writer.name("adid")
        this.stringAdapter.toJson(writer, value_.adid)
        writer.name("time")
        this.longAdapter.toJson(writer, value_.time)
        writer.endObject()
    }
}
