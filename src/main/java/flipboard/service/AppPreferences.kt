/*
 * Exposes two lazily opened private SharedPreferences stores, "flipboard_settings" and
 * "user_settings", through the app context; the other accessors and getSharedPrefs2 return the
 * same "flipboard_settings" instance.
 */
package flipboard.service

import android.content.SharedPreferences

/**
 * The app's one "flipboard_settings" store, under the names its callers use.
 */
object AppPreferences {
/**
 * Opened on first access, so FlipboardManager must have an app context by then.
 */
@JvmStatic val globalSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.getAppContext().getSharedPreferences("flipboard_settings", 0)
}

@JvmStatic val globalUserSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.getAppContext().getSharedPreferences("user_settings", 0)
}

@JvmStatic val globalSharedPrefs2: SharedPreferences get() = globalSharedPrefs
@JvmStatic val globalUserSharedPrefs2: SharedPreferences get() = globalUserSharedPrefs
@JvmStatic fun get(): SharedPreferences = globalSharedPrefs
@JvmStatic fun preferences(): SharedPreferences = globalSharedPrefs
}

fun getSharedPrefs2(): SharedPreferences = AppPreferences.globalSharedPrefs
