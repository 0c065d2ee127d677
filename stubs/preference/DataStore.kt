/* Stand-in for the shadowsocks core library's settings (see stubs/core/ServiceController.kt). */
package preference

import android.content.Context
import core.ServiceController

object DataStore {
    /** The user's direct boot setting; off. */
    var directBootAware = false
    val publicStore = PublicStore()

    class PublicStore {
        private val prefs get() = ServiceController.deviceStorage.getSharedPreferences("public", Context.MODE_PRIVATE)

        fun getLong(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0) else null

        fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    }
}
