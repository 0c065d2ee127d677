/*
 * Tests the parsing and formatting of plugin option strings, equality that counts the default
 * option, and Plugin equality by class and id.
 */
package plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PluginOptionsTest {
    @Test
    fun parsesAndFormats() {
        // A backslash escapes =, ; and itself; a key without a value maps to null, and with the id
        // flag the first segment becomes defaultOption.
        val o = PluginOptions("obfs-local;obfs=http;host=a\\=b\\;c\\\\;fast", true)
        assertEquals("obfs-local", o.defaultOption)
        assertEquals(mapOf("obfs" to "http", "host" to "a=b;c\\", "fast" to null), o)
        assertEquals(o, PluginOptions(o.format(false), true))
        // toString is format(true), which leaves the default option out, as the single-option case
        // shows.
        assertEquals(o.format(true), o.toString())
        assertEquals(mapOf("obfs" to "http", "host" to "a=b;c\\", "fast" to null), PluginOptions(o.toString()))

        val single = PluginOptions("p;k=v\\;w", true)
        assertEquals("p;k=v\\;w", single.format(false))
        assertEquals("k=v\\;w", single.toString())
        // without id the first segment is a key, and format(false) needs a default option
        val noId = PluginOptions("p;k=v")
        assertEquals(mapOf("p" to null, "k" to "v"), noId)
        assertEquals("", noId.format(false))
        assertEquals(PluginOptions(), PluginOptions(null, true))
    }

    @Test
    fun refusesControlCharacters() {
        assertThrows(IllegalStateException::class.java) { PluginOptions("a=b\n") }
    }

    @Test
    fun equalityCountsDefaultOption() {
        assertEquals(PluginOptions("p;k=v", true), PluginOptions("p;k=v", true))
        assertEquals(PluginOptions("p;k=v", true).hashCode(), PluginOptions("p;k=v", true).hashCode())
        assertNotEquals(PluginOptions("p;k=v", true), PluginOptions("q;k=v", true))
    }

    /**
     * Two Plugin subclasses that can share an id, to show that class as well as id decides
     * equality.
     */
    private class A(override val id: String) : Plugin()
    private class B(override val id: String) : Plugin()

    @Test
    fun pluginEqualityByClassAndId() {
        assertEquals(A("x"), A("x"))
        assertNotEquals(A("x"), A("y"))
        assertNotEquals(A("x"), B("x"))
    }
}
