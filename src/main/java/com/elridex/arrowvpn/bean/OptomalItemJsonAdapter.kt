/*
 * Reads and writes OptomalItem as JSON, using one string adapter for the four text fields and an
 * int adapter for the port. fromJson clears one mask bit for each defaulted field it reads.
 * remotePort stays outside the mask because it has no default. The final mask picks either the
 * plain constructor or the cached defaults constructor. Unknown keys are skipped, and a JSON null
 * for any known key throws.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OptomalItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OptomalItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("encrypttion_way", "port_number", "pass_word",
        "city_name", "ip")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "method")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Integer.TYPE, emptySet(), "remotePort")

    @Volatile
    private var constructorRef: Constructor<OptomalItem>? = null

    override fun fromJson(reader: JsonReader): OptomalItem {
        reader.beginObject()
        var method: String? = null
        var remotePort: Int? = null
        var password: String? = null
        var name: String? = null
        var host: String? = null
        // Bits 0, 2, 3 and 4 track method, password, name and host. Bit 1 belongs to remotePort
        // and is never cleared.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method", "encrypttion_way",
                        reader)
                    mask = mask and 1.inv()
                }
                // No mask bit is cleared here because remotePort is required; if it is missing,
                // missingProperty throws in either branch below.
                1 -> remotePort = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remotePort",
                    "port_number", reader)
                2 -> {
                    password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "pass_word",
                        reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "city_name", reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    host = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("host", "ip", reader)
                    mask = mask and 0x10.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Subtracting 1, 4, 8 and 16 from -1 gives -30, which is reached only when all four
        // defaulted keys were read.
        if (mask == -30) {
            // All parameters match with expected signature.
            @Suppress("UNCHECKED_CAST")
            return OptomalItem(
                method = method as String,
                remotePort = remotePort ?: throw Util.missingProperty("remotePort", "port_number", reader),
                password = password as String,
                name = name as String,
                host = host as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            val localConstructor: Constructor<OptomalItem> = this.constructorRef ?:
            OptomalItem::class.java.getDeclaredConstructor(String::class.java, Integer.TYPE, String::class.java,
                String::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // Caches the lookup in the volatile field so later calls skip reflection. The
                // signature adds the Int mask and the marker after the five properties.
                this.constructorRef = it
            }
            // For example, JSON with only port_number and ip leaves the mask at -17. Bits 0, 2 and
            // 3 stay set, so method, password and name receive empty strings.
            return localConstructor.newInstance(method,
                remotePort ?: throw Util.missingProperty("remotePort", "port_number", reader),
                password,
                name,
                host,
                mask,
                null)
        }
    }

    /**
     * Writes all five keys in the same order as the options list, and throws only when the value
     * itself is null.
     */
    override fun toJson(writer: JsonWriter, value: OptomalItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("encrypttion_way")
        stringAdapter.toJson(writer, value.method)
        writer.name("port_number")
        intAdapter.toJson(writer, value.remotePort)
        writer.name("pass_word")
        stringAdapter.toJson(writer, value.password)
        writer.name("city_name")
        stringAdapter.toJson(writer, value.name)
        writer.name("ip")
        stringAdapter.toJson(writer, value.host)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("OptomalItem").append(')')
    }
}
