/*
 * Writes debug messages under the same fixed tag that Log2 uses for warnings.
 */
package manager

import android.util.Log

object Logger {
    fun d(message: String) = Log.d("ArrowVPN", message)
}
