/*
 * Stands in for the system in tests: it advances the main looper, builds activities from the
 * intents the app fired and keeps their controllers for teardown. launch stores each controller
 * under its activity and destroy removes it, so destroy works once and only for activities Host
 * launched. texts flattens what a view tree shows, for assertions on screen content.
 */
package com.elridex.arrowvpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host's part in tests: runs the main looper and starts the activities that the app asks for. */
object Host {
    val app: APP get() = RuntimeEnvironment.getApplication() as APP

    /**
     * idleFor runs every task due within the given span, so idle() with zero runs only what is
     * already due.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
            .also { controllers[it.get()] = it }.get()

    /** Ends an activity as Android does once it is finished, or when it leaves the screen. */
    fun destroy(activity: Activity) = controllers.remove(activity)!!.pause().stop().destroy()

    /** Starts the next activity that the app asked for, or returns null when it asked for none. */
    fun next(): Activity? = shadowOf(app).nextStartedActivity?.let { launch(it) }

    /**
     * Collects visible non-blank texts depth first, skipping whole hidden subtrees.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
