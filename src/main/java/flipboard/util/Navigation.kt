package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.ServiceLoginActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opening links and the targets of short links. */
object Navigation {
    /** A short link's answer can be opened when it succeeded with a URL or a section. */
    @JvmStatic
    fun isValidLengthenResponse(response: LengthenURLResponse?): Boolean =
            response != null && response.success && response.result != null && (response.result.url != null || response.result.sectionid != null)

    /** Opens what a short link stands for: its section in the app, else its URL. */
    @JvmStatic
    fun openLengthenResult(context: Context, result: LengthenURLResponse.Result?, navFrom: String?, intent: Intent?) {
        result ?: return
        val uri = if (result.sectionid != null) Uri.parse("flipboard://showSection/" + Uri.encode(result.sectionid)) else Uri.parse(result.url)
        val open = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName).putExtra("flipboard_nav_from", navFrom)
        if (intent != null) {
            open.putExtras(intent)
        }
        if (context !is Activity) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(open)
        } catch (e: ActivityNotFoundException) {
            Logger.main.warning("no screen for %s", uri)
        }
    }

    /** Opens a web page outside the app. */
    @JvmStatic
    fun openUrl(activity: Activity, title: String?, url: String?, navFrom: String?) {
        url ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom))
        } catch (e: ActivityNotFoundException) {
            Logger.main.warning("no browser for %s", url)
        }
    }

    /**
     * Opens the settings screen at [page] (0: the main settings, 1: notification settings). The
     * screen is the profile's SettingsActivity, named by class so this file does not depend on it.
     */
    @JvmStatic
    fun openSettings(context: Context, page: Int) = openSettingsAt(context, page, null)

    /** As [openSettings], at the preference [key] (null: the page's top). */
    @JvmStatic
    fun openSettingsAt(context: Context, page: Int, key: String?) {
        val intent = Intent().setClassName(context, "flipboard.activities.SettingsActivity")
                .putExtra("extra_settings_page", page).putExtra("extra_settings_key", key)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.main.warning("no settings screen")
        }
    }

    /**
     * The user has no account of [service] for what they asked for: its sign-in screen opens (the
     * app's own log-in when [loginOnly]). [activity] (null: from the app's context) and [section]
     * are where it was asked.
     */
    @JvmStatic
    fun onAccountMissing(activity: Activity?, section: Section?, service: String, loginOnly: Boolean) {
        val context: Context = activity ?: FlipboardManager.instance.appContext
        // AccountLoginActivity is named by class (with the extras of its buildIntent) so this file
        // does not wait for it to build.
        val intent = if (service == "flipboard") {
            Intent().setClassName(context, "flipboard.activities.AccountLoginActivity")
                    .putExtra("extra_is_login_only", loginOnly).putExtra("in_first_launch", false).putExtra("extra_nav_from", "account_missing")
        } else {
            Intent(context, ServiceLoginActivity::class.java).putExtra("service", service)
        }
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
