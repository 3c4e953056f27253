package flipboard.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** Links in feed text. */
object LinkHelper {
    /** A web address in a text: drawn in [color], opened in the browser when tapped. */
    class LinkSpan(val url: String, private val color: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            val uri = Uri.parse(if (url.contains("://")) url else "http://$url")
            try {
                widget.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                Logger.main.warning("no browser for %s", url)
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }
}
