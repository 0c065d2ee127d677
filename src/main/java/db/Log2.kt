/*
 * Logs a throwable as a warning under the app's fixed log tag.
 */
package db

import android.util.Log

object Log2 {
    fun warn(e: Throwable) = Log.w("ArrowVPN", e)
}
