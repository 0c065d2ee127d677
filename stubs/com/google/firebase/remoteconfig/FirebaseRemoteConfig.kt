/* Stand-in for Firebase remote config (see stubs/com/google/firebase/FirebaseApp.kt). */
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig internal constructor() {
    private val values = HashMap<String, String>()

    /** There is no server to fetch from, so nothing is activated. */
    fun fetchAndActivate() = false

    /**
     * This applies at once and returns no Task, unlike Firebase.
     */
    fun setDefaultsAsync(defaults: Map<String, Any>) {
        values.clear()
        defaults.forEach { (key, value) -> values[key] = value.toString() }
    }

    fun getString(key: String) = values[key] ?: ""
}
