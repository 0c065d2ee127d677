/*
 * Keeps a list of activities and finishes every one of a given class.
 */
package common

import android.app.Activity

object ActivityStack {
    val activities = ArrayList<Activity>()

    fun finishActivity(type: Class<out Activity>) = activities.filter { type.isInstance(it) }.forEach { it.finish() }
}
