/*
 * Reads a user locale override from shared preferences and applies it to the default locale and to
 * a configuration context.
 */
package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import flipboard.service.AppPreferences
import java.util.Locale

object LocaleHelper {

    @JvmStatic
    fun applyLocaleOverride(base: Context, prefs: SharedPreferences): Context {
        val locale = LocaleHelper.readLocaleOverride(prefs)
        if (locale != null) {
            Locale.setDefault(locale)
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
        return base
    }

    /**
     * A stored value such as "en_US" splits into language "en" and country "US".
     */
    private fun readLocaleOverride(prefs: SharedPreferences): Locale? {
        val string = prefs.getString("locale_override", null)
        return string?.let { localeString ->
            val components = localeString.split('_')
            Locale(components[0], components[1])
        }
    }

    @JvmStatic
    fun getCurrentLocale(): String {
        return AppPreferences.globalSharedPrefs.getString("locale_override", null)
                ?: Locale.getDefault().toString()
    }

    @JvmStatic
    val contentGuideLocale: String?
        get() {
            return AppPreferences.globalSharedPrefs.getString("content_guide_locale", null)
        }

}
