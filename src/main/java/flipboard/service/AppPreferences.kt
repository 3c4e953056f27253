package flipboard.service

import android.content.SharedPreferences

/**
 * Both are created on first read; mode 0 is Context.MODE_PRIVATE.
 */
val globalSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.getAppContext().getSharedPreferences("flipboard_settings", 0)
}

val globalUserSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.getAppContext().getSharedPreferences("user_settings", 0)
}
