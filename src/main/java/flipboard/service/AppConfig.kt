package flipboard.service

import android.content.SharedPreferences

/**
 * App-wide settings that may be overridden on a device (e.g. "cache_size"), read from the
 * "flipboard_settings" store.
 */
object AppConfig {
    @JvmStatic
    fun get(): SharedPreferences = AppPreferences.globalSharedPrefs
}
