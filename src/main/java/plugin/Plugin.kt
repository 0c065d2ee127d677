/*
 * Plugins are compared by id: two are equal only when they share a class and an id, and hashCode
 * follows id.
 */
package plugin

/**
 * Base class to implement plugins.
 */
abstract class Plugin {
    abstract val id: String

    open val defaultConfig: String? get() = null

    open val defaultPath: String get() = ""

    open val args: Array<String> get() = emptyArray()

    override fun equals(other: Any?) = this === other || other?.javaClass == javaClass && id == (other as Plugin).id
    override fun hashCode() = id.hashCode()
}
