package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse

object Navigation {
    /**
     * A lengthened short link is usable when the server resolved it to a section or a URL.
     */
    @JvmStatic
    fun isValidLengthenResponse(response: LengthenURLResponse?): Boolean =
            response != null && response.success && response.result != null &&
                    (response.result.sectionid != null || response.result.url != null)

    /**
     * Opens what a short link stands for: its section through the app's own deep link, else its URL.
     */
    @JvmStatic
    fun openLengthenResult(context: Context, result: LengthenURLResponse.Result, navFrom: String, intent: Intent?) {
        val uri = if (result.sectionid != null) {
            Uri.parse("flipboard://showsection/" + Uri.encode(result.sectionid) + "?from=" + Uri.encode(navFrom))
        } else {
            Uri.parse(result.url)
        }
        val target = (intent ?: Intent()).setAction(Intent.ACTION_VIEW).setData(uri).setPackage(context.packageName)
        if (context !is android.app.Activity) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (target.resolveActivity(context.packageManager) == null) {
            target.setPackage(null)
        }
        context.startActivity(target)
    }
}
