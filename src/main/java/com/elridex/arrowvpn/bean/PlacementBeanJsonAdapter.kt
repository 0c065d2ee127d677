/*
 * Reads and writes PlacementBean as a JSON object with five list keys. fromJson records in a bit
 * mask which keys appeared. When all five did, it calls the primary constructor; otherwise it
 * calls the reflective defaults constructor with that mask, so the absent lists take their
 * declared empty defaults. The reflective constructor is looked up once and kept in
 * constructorRef. toJson always writes all five keys and needs a non-null value.
 */
package com.elridex.arrowvpn.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

/**
 * Maps the five arrow_ JSON keys onto the camel-case properties of PlacementBean.
 */
class PlacementBeanJsonAdapter(moshi: Moshi) : JsonAdapter<PlacementBean>() {
    /**
     * These are JSON names, not property names; position n sets mask bit n, from arrow_start at
     * bit 0 to arrow_server at bit 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("arrow_start",
        "arrow_main", "arrow_connect", "arrow_result", "arrow_server")

    /**
     * One adapter serves all five lists, since they share the element type.
     */
    private val listAdapter: JsonAdapter<List<AdvertisementTypeBean>> =
        moshi.adapter(Types.newParameterizedType(MutableList::class.java, AdvertisementTypeBean::class.java), emptySet(),
            "arrowStart")

    /**
     * Cached after the first lookup; racing threads may each look it up, which only repeats work.
     */
    @Volatile
    private var constructorRef: Constructor<PlacementBean>? = null

    /**
     * Always returns the same fixed text naming PlacementBean.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("PlacementBean").append(')') }

    override fun fromJson(reader: JsonReader): PlacementBean {
        // Assigned in exactly one of the two branches after the loop.
        var result: PlacementBean

        // Each list stays null until its key is read, and its mask bit stays set while it is null.
        var arrowStart: List<AdvertisementTypeBean>? = null
        var arrowMain: List<AdvertisementTypeBean>? = null
        var arrowConnect: List<AdvertisementTypeBean>? = null
        var arrowResult: List<AdvertisementTypeBean>? = null
        var arrowServer: List<AdvertisementTypeBean>? = null
        // All five bits are set at the start; each list read clears its bit.
        var mask0: Int = -1

        // The reader has to be at the start of an object, or beginObject throws.
        reader.beginObject()
        while (reader.hasNext()) {
            // Gives the key's position in options, or -1 for any key not listed there.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Both the name and its whole value are skipped, so extra keys in the config
                    // never fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A null list throws; the error names both the property and the JSON key.
                    arrowStart = this.listAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "arrowStart",
                                "arrow_start", reader)
                    // -1 and ~1 give -2. If a key appears twice, the later list replaces the
                    // earlier one and the bit stays cleared.
                    mask0 = mask0 and (1.inv())
                }

                1 -> {
                    arrowMain = this.listAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "arrowMain",
                                "arrow_main", reader)
                    // After arrow_start and arrow_main, the mask is -1 with bits 0 and 1 cleared,
                    // which is -4.
                    mask0 = mask0 and (2.inv())
                }

                2 -> {
                    arrowConnect = this.listAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "arrowConnect",
                                "arrow_connect", reader)
                    mask0 = mask0 and (4.inv())
                }

                3 -> {
                    arrowResult = this.listAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "arrowResult",
                                "arrow_result", reader)
                    mask0 = mask0 and (8.inv())
                }

                4 -> {
                    arrowServer = this.listAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "arrowServer",
                                "arrow_server", reader)
                    // Clearing bits 0 to 4 in turn goes -2, -4, -8, -16, -32.
                    mask0 = mask0 and (16.inv())
                }
            }
        }
        // Throws unless the object ends here, after its last name and value pair.
        reader.endObject()
        // -32: every property was read; otherwise the defaults constructor fills in the missing ones
        if (mask0 == -32) {
            // The casts hold because every list was assigned when mask0 is -32.
            result = PlacementBean(arrowStart as MutableList<AdvertisementTypeBean>,
                arrowMain as MutableList<AdvertisementTypeBean>,
                arrowConnect as MutableList<AdvertisementTypeBean>,
                arrowResult as MutableList<AdvertisementTypeBean>,
                arrowServer as MutableList<AdvertisementTypeBean>)
        } else {
            // The volatile field is read once into a local, so the null check and the use see the
            // same value.
            var localConstructor: Constructor<PlacementBean>? = constructorRef
            if (localConstructor == null) {
                // Argument types must follow the declared order of PlacementBean: five Lists, the mask, then
                // the marker.
                localConstructor = PlacementBean::class.java.getDeclaredConstructor(List::class.java,
                    List::class.java, List::class.java, List::class.java, List::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                // Two threads may both store a constructor; they are equal, so the last write does
                // no harm.
                this.constructorRef = localConstructor
            }
            // Example: reading only arrow_main and arrow_server gives mask0 -19, so the other
            // three get empty lists.
            result = localConstructor.newInstance(arrowStart, arrowMain, arrowConnect, arrowResult,
                arrowServer, mask0, null)

        }
        // Missing keys become empty lists, never null, in either branch.
        return result
    }

    /**
     * Writing a null bean throws rather than writing a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: PlacementBean?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in fixed order from arrow_start to arrow_server, empty lists included.
        writer.beginObject()
        writer.name("arrow_start")
        this.listAdapter.toJson(writer, value_.arrowStart)
        writer.name("arrow_main")
        this.listAdapter.toJson(writer, value_.arrowMain)
        writer.name("arrow_connect")
        this.listAdapter.toJson(writer, value_.arrowConnect)
        writer.name("arrow_result")
        this.listAdapter.toJson(writer, value_.arrowResult)
        writer.name("arrow_server")
        this.listAdapter.toJson(writer, value_.arrowServer)
        // Each list is written by listAdapter, so an empty list comes out as [].
        writer.endObject()
    }
}
