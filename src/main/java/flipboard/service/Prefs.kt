package flipboard.service

import android.content.SharedPreferences

/**
 * The "flipboard_settings" store, as FlapService reads it.
 */
object Prefs {
    @JvmStatic
    fun get(): SharedPreferences = AppPreferences.globalSharedPrefs
}
