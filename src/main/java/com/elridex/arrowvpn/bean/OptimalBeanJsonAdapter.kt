/*
 * Reads and writes OptimalBean as JSON, with one list adapter serving both server lists. fromJson
 * records which keys appeared in a bit mask. When both keys appeared it calls the plain
 * constructor. Otherwise it passes the mask to the defaults constructor, so any missing list gets
 * its empty default. The constructor found by reflection is cached in constructorRef for later
 * calls.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OptimalBeanJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OptimalBean>() {
    private val options: JsonReader.Options = JsonReader.Options.of("smart_servers", "arrow_servers")

    private val smartServersAdapter: JsonAdapter<List<OptomalItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, OptomalItem::class.java),
            emptySet(), "smartServers")

    @Volatile
    private var constructorRef: Constructor<OptimalBean>? = null

    override fun fromJson(reader: JsonReader): OptimalBean {
        reader.beginObject()
        var smartServers: List<OptomalItem>? = null
        var arrowServers: List<OptomalItem>? = null
        // Every bit starts set. Bit 0 stands for smart_servers and bit 1 for arrow_servers, and
        // each bit is cleared once its key is read. A JSON null for either key throws before its
        // bit changes.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    smartServers = smartServersAdapter.fromJson(reader) ?: throw Util.unexpectedNull("smartServers",
                        "smart_servers", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    arrowServers = smartServersAdapter.fromJson(reader) ?: throw Util.unexpectedNull("arrowServers",
                        "arrow_servers", reader)
                    mask = mask and 2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0 and 1 from -1 gives -4, so this branch runs only when both keys were
        // present.
        if (mask == -4) {
            return OptimalBean(
                smartServers = smartServers as MutableList<OptomalItem>,
                arrowServers = arrowServers as MutableList<OptomalItem>
            )
        } else {
            // For example, if only smart_servers is present the mask is -2. Bit 1 stays set, so
            // the defaults constructor gives arrowServers a new empty list and ignores the null
            // passed for it.
            val localConstructor: Constructor<OptimalBean> = this.constructorRef ?:
            OptimalBean::class.java.getDeclaredConstructor(List::class.java, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            return localConstructor.newInstance(smartServers,
                arrowServers,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value: OptimalBean?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("smart_servers")
        smartServersAdapter.toJson(writer, value.smartServers)
        writer.name("arrow_servers")
        smartServersAdapter.toJson(writer, value.arrowServers)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("OptimalBean").append(')')
    }
}
