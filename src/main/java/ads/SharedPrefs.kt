/*
 * Stores typed values in one private preferences file and picks the typed getter or putter from
 * the runtime type of the value or default. SelectionStore keeps the chosen server position under
 * two keys that MainActivity reads back.
 */
package ads

import android.content.Context
import com.elridex.arrowvpn.APP

object SharedPrefs {
    /**
     * Looked up on every call rather than held.
     */
    private val prefs get() = APP.context.getSharedPreferences("arrow", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = with(prefs) {
        // The type of the default picks the getter, so get("connectTime", 0L) reads a Long, while
        // a String or null default reads a string.
        when (default) {
            is Int -> getInt(key, default)
            is Long -> getLong(key, default)
            is Boolean -> getBoolean(key, default)
            else -> getString(key, default as String?)
        }
    } as T

    /**
     * The inner apply is Kotlin's scope function. The outer one is the editor's apply, which saves
     * without waiting for the disk write.
     */
    fun put(key: String, value: Any) = prefs.edit().apply {
        when (value) {
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()
}

object SelectionStore {
    /**
     * Read back by MainActivity: newselect is the server to connect to, and oldselect is the row
     * last chosen in the list.
     */
    fun setNewSelect(position: Int) = SharedPrefs.put("newselect", position)

    fun setOldSelect(position: Int) = SharedPrefs.put("oldselect", position)
}
