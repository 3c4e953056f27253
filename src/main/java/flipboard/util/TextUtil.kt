package flipboard.util

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Text helpers of the item views: line limits and author names that open the author. */
object TextUtil {
    /** Limits [view] to [lines] lines, ending a longer text with an ellipsis. */
    @JvmStatic
    fun setMaxLines(view: TextView, lines: Int) {
        view.maxLines = lines
        view.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * The author's name of [item] in the medium typeface, tapping it opens the author's section;
     * null when the item names no author. An author who is the section itself is not linked.
     */
    @JvmStatic
    fun formatAuthorLink(item: FeedItem, section: Section, navFrom: String): CharSequence? {
        val name = item.authorDisplayName ?: return null
        val text = SpannableString(name)
        text.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val link = item.authorSectionLink
        if (link?.remoteid != null && !section.hasId(link.remoteid)) {
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = SectionNavigator.create(link).navigate(widget.context, navFrom)
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /** A tappable span in [color] (an ARGB colour), without the underline. */
    abstract class ColoredLinkSpan(protected val color: Int) : ClickableSpan() {
        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.color = color
            textPaint.isUnderlineText = false
        }
    }
}
