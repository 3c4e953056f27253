package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object UriUtil {
    private val log = Logger.getLogger("uri")

    /**
     * Keeps only characters an HTTP header value may hold (printable ASCII and tab).
     */
    @JvmStatic
    fun sanitize(value: String): String = value.filter { it == '\t' || it in ' '..'~' }

    @JvmStatic
    fun sanitizeHeaderValue(value: String): String = sanitize(value)

    /**
     * The magazine (or group) target that [item] is removed from or promoted in within [section]
     * (elsewhere, as on a profile, the user's magazine the item was flipped into): null when that
     * is none of the user's magazines or the item has no id.
     */
    @JvmStatic
    fun getItemUri(section: Section, item: FeedItem): String? {
        item.id ?: return null
        return section.meta.magazineTarget ?: section.meta.joinTarget
                ?: FlipboardManager.instance.user.findMagazineByRemoteId(item.magazineSectionLink?.remoteid ?: section.remoteId)?.magazineTarget
    }

    @JvmStatic
    fun log(message: String) {
        log.debug("%s", message)
    }

    /** Opens [uri] in the app that handles it (a browser for web links). */
    @JvmStatic
    fun openUri(context: Context, uri: String, navFrom: String?) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("flipboard_nav_from", navFrom))
        } catch (e: ActivityNotFoundException) {
            log.warning("nothing opens %s", uri)
        }
    }

    /** Shows [textRes] in a snackbar over [view], with an [actionRes] button (0: none) that runs [onAction]. */
    @JvmStatic
    @JvmOverloads
    fun showSnackbar(view: View, activity: Activity, textRes: Int, actionRes: Int, onAction: View.OnClickListener? = null) {
        if (activity.isFinishing) {
            return
        }
        val snackbar = Snackbar.make(view, textRes, Snackbar.LENGTH_LONG)
        if (actionRes != 0) {
            snackbar.setAction(actionRes, onAction)
        }
        snackbar.show()
    }

    /**
     * The path behind [uri]: the file's path for file: URIs, the address itself for web URIs, the
     * file a content: URI stands for when its provider names one (the `_data` column), else null.
     */
    @JvmStatic
    fun getPath(uri: Uri, context: Context): String? = when (uri.scheme) {
        "file" -> uri.path
        "http", "https" -> uri.toString()
        "content" -> try {
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
        else -> null
    }
}
