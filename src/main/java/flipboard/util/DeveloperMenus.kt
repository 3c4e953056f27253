package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.DebugLayoutActivity
import flipboard.service.FlipboardManager

/**
 * The developer menus' hooks into push messaging: the last token is kept where the menus show it,
 * and a push whose payload names a developer-menu action is used up here instead of being shown.
 */
object DeveloperMenus {
    private const val KEY_FCM_TOKEN = "developer_fcm_token"
    private const val KEY_ACTION = "developer_menu_action"

    fun onFcmToken(context: Context, token: String?) {
        FlipboardManager.instance.sharedPrefs.edit().putString(KEY_FCM_TOKEN, token).apply()
        Logger.main.info("FCM token for %s: %s", context.packageName, token)
    }

    fun handleNotification(context: Context, data: Map<String, String>): Boolean {
        val action = data[KEY_ACTION] ?: return false
        Logger.main.info("Developer menu push for %s: %s", context.packageName, action)
        return true
    }

    /** Opens the developer screens: the section page-template browser. */
    fun open(activity: Activity) {
        activity.startActivity(Intent(activity, DebugLayoutActivity::class.java))
    }
}
