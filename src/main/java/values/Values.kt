/*
 * Models a small tree of typed values: strings, nullable numbers and booleans, named lists,
 * insertion-ordered maps and growable arrays. Absent and Null are private singletons reachable
 * only through ABSENT and NULL, so each equals only itself. Entity is the read side of a caller's
 * node, describing a value by a type number and has/get accessor pairs.
 */
package values

sealed class Value {
    private data object Absent : Value()
    private data object Null : Value()

    companion object {
        val ABSENT: Value = Absent
        val NULL: Value = Null
        val DEFAULT_STRING: Value = StringValue("")
    }
}

data class StringValue(val value: String) : Value()

data class NumberValue(val value: Double?) : Value()

data class BooleanValue(val value: Boolean?) : Value()

data class NamedListValue(val name: String, val values: List<Value>) : Value()

class MapValue : Value() {
    /**
     * LinkedHashMap keeps insertion order, and putting an existing key replaces its value without
     * moving it.
     */
    private val map = LinkedHashMap<String, Value>()

    fun put(key: String, value: Value) {
        map[key] = value
    }

    /**
     * Equality and hash go by contents, so two maps with the same pairs are equal whatever their
     * insertion order.
     */
    override fun equals(other: Any?) = other is MapValue && map == other.map
    override fun hashCode() = map.hashCode()
    override fun toString() = "MapValue$map"
}

/**
 * Setting at length() appends; any other index must already exist.
 */
class ArrayValue : Value() {
    private val list = ArrayList<Value>()

    fun length() = list.size

    fun set(index: Int, value: Value) {
        // set(0, a) then set(1, b) builds [a, b], while set(2, c) on an empty array throws
        // IndexOutOfBoundsException, as does any negative index.
        if (index == list.size) list.add(value) else list[index] = value
    }

    override fun equals(other: Any?) = other is ArrayValue && list == other.list
    override fun hashCode() = list.hashCode()
    override fun toString() = "ArrayValue$list"
}

/**
 * A node handed in by the caller: typeNumber 2 to 5 is string, number, boolean or named list.
 */
interface Entity {
    fun typeNumber(): Int
    fun hasStringValue(): Boolean
    fun stringValue(): String
    fun hasNumberValue(): Boolean
    fun numberValue(): Double
    fun hasBooleanValue(): Boolean
    fun booleanValue(): Boolean
    fun children(): List<Entity>
    fun name(): String
}
