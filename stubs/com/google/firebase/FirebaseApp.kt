/*
 * Stand-in for Firebase (com.google.firebase), which is not served: no server, so remote config
 * holds no values of its own; a test may set some with setDefaultsAsync. The app then falls back to
 * its own default JSON.
 */
package com.google.firebase

import android.content.Context

object FirebaseApp {
    /**
     * This sets up nothing, unlike real Firebase, which initializes the default app.
     */
    fun initializeApp(context: Context) = this
}
