/*
 * Parses ';'-separated key=value options, where '\' escapes the next token, into a map. format()
 * writes them back with the same escaping. When the constructor's id flag is set, a first segment
 * without '=' becomes defaultOption.
 */
package plugin

import java.util.Objects
import java.util.StringTokenizer

class PluginOptions : HashMap<String, String?> {
    /**
     * The unspecified option.
     */
    var defaultOption: String = ""

    constructor() { }
    constructor(opts: String?, id: Boolean = false) {
        // Null or empty input leaves the map empty; any control character makes check throw
        // IllegalStateException.
        if (opts.isNullOrEmpty()) return
        opts.forEach {
            check(!it.isISOControl()) { "No control characters allowed." }
        }
        // The trailing ';' flushes the last pair
        val options = StringTokenizer("$opts;", "\\=;", true)
        val key = StringBuilder()
        var value: String? = null
        var mayBeDefault = id
        while (options.hasMoreTokens()) {
            var next = options.nextToken()
            when (next) {
                "\\" -> next = options.nextToken()
                "=" -> if (value == null) {
                    value = key.toString()
                    key.setLength(0)
                    continue
                }
                ";" -> {
                    if (value != null) {
                        this[value] = key.toString()
                        value = null
                    } else if (key.isNotEmpty()) {
                        // mayBeDefault is cleared at the first ';', so only the first segment can
                        // become defaultOption; empty segments such as ";;" add nothing.
                        if (mayBeDefault) defaultOption = key.toString() else this[key.toString()] = null
                    }
                    key.setLength(0)
                    mayBeDefault = false
                    continue
                }
            }
            key.append(next)
        }
    }

    fun escape(sb: StringBuilder, s: String) {
        for (ch in s) {
            // Each '\', '=' or ';' gets a leading backslash, so "a;b" is written as "a\;b".
            if (ch == '\\' || ch == '=' || ch == ';') sb.append('\\')
            sb.append(ch)
        }
    }

    fun format(id: Boolean): String {
        val result = StringBuilder()
        if (!id) {
            // With id false, an empty defaultOption gives "" whatever the map holds. Otherwise the
            // default comes first: "p" with {k=v} gives "p;k=v".
            if (defaultOption.isEmpty()) return ""
            escape(result, defaultOption)
        }
        // HashMap order is unspecified, so entries can come out in any order; a null value is
        // written as a bare key.
        for ((key, value) in this) {
            if (result.isNotEmpty()) result.append(';')
            escape(result, key)
            if (value != null) {
                result.append('=')
                escape(result, value)
            }
        }
        return result.toString()
    }
    override fun toString() = format(true)

    override fun containsKey(key: String) = super.containsKey(key)
    override fun containsValue(value: String?) = super.containsValue(value)
    override fun remove(key: String, value: String?) = super.remove(key, value)

    override fun equals(other: Any?) = this === other || other?.javaClass == javaClass && super.equals(other) &&
        defaultOption == (other as PluginOptions).defaultOption
    /**
     * Hashes both the map and defaultOption, the same parts that equals compares.
     */
    override fun hashCode() = Objects.hash(super.hashCode(), defaultOption)
}
