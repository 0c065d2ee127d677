/*
 * Switches the process default locale and the resources' configuration to the given language, so
 * later resource lookups through this context use it.
 */
package util

import android.content.Context
import java.util.Locale

object Config {
    /** Makes language the app's locale. */
    fun saveLanguage(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        context.resources.configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(context.resources.configuration, context.resources.displayMetrics)
    }
}
