package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse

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

    /** Shows a web page inside the app, under the given title. A null URL opens nothing. */
    @JvmStatic
    fun openWebPage(activity: Activity, title: String?, url: String?, navFrom: String?) {
        url ?: return
        activity.startActivity(flipboard.activities.WebPageActivity.createIntent(activity, title, url, navFrom))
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
}
