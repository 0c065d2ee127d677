/*
 * Reads and writes AdvertisementBean as a JSON object with keys show, click and dqw, handing the
 * nested dqw object to Moshi's PlacementBean adapter. fromJson tracks which keys appeared in a
 * bitmask. If every key was present, it calls the primary constructor directly. If any key was
 * missing, it calls a reflective constructor that takes the mask and fills in defaults, looked up
 * once and cached in constructorRef. toJson always writes all three keys, so an object it writes
 * reads back with no defaults applied.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

class AdvertisementBeanJsonAdapter(moshi: Moshi) : JsonAdapter<AdvertisementBean>() {
    /**
     * Key order here fixes the indexes selectName returns: 0 show, 1 click, 2 dqw.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("show", "click", "dqw")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "show")

    private val arrowConfigAdapter: JsonAdapter<PlacementBean> = moshi.adapter(PlacementBean::class.java,
        emptySet(), "dqw")

    @Volatile
    private var constructorRef: Constructor<AdvertisementBean>? = null

    /**
     * Capacity 39 is exactly the length of the text built: 21 + 17 + 1 characters.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("AdvertisementBean").append(')')
    }

    override fun fromJson(reader: JsonReader): AdvertisementBean {
        var result: AdvertisementBean

        var show: Int = 0
        var click: Int = 0
        var dqw: PlacementBean? = null
        // All bits set means every property still takes its default; each key read clears its own
        // bit.
        var mask0: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped, name and value, so extra JSON fields do not stop
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for a non-null property throws instead of falling back
                    // to the default.
                    show = this.intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "show",
                                "show", reader)
                    mask0 = mask0 and (1.inv())
                }

                1 -> {
                    click = this.intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "click",
                                "click", reader)
                    mask0 = mask0 and (2.inv())
                }

                2 -> {
                    dqw = this.arrowConfigAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "dqw",
                                "dqw", reader)
                    mask0 = mask0 and (4.inv())
                }
            }
        }
        reader.endObject()
        // -8: every property was read; otherwise the defaults constructor fills in the missing ones
        if (mask0 == -8) {
            // The cast holds because mask -8 means the dqw branch ran and set it.
            result = AdvertisementBean(show, click, dqw as PlacementBean)
        } else {
            var localConstructor: Constructor<AdvertisementBean>? = constructorRef
            if (localConstructor == null) {
                localConstructor = AdvertisementBean::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    PlacementBean::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Example: reading only click gives mask0 -3, so show becomes 0 and dqw becomes PlacementBean().
            result = localConstructor.newInstance(show, click, dqw, mask0, null)

        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: AdvertisementBean?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("show")
        this.intAdapter.toJson(writer, value_.show)
        writer.name("click")
        this.intAdapter.toJson(writer, value_.click)
        writer.name("dqw")
        this.arrowConfigAdapter.toJson(writer, value_.dqw)
        writer.endObject()
    }
}
