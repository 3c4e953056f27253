package flipboard.util

import android.content.Context
import android.graphics.Typeface
import flipboard.ads.PostItem2
import flipboard.gui.section.cover.CoverAuthor
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.toolbox.fromHtml

/**
 * The feed text formatting of FeedTextFormatter.kt under the one name its callers use, with the
 * receiver of each extension as the first argument.
 */
object FeedTextFormatter {
    fun decorateHashtag(text: CharSequence?): CharSequence? = text?.decorateHashtag()

    fun buildCoverByline(authors: List<CoverAuthor>, context: Context): CharSequence? = authors.buildCoverByline(context)

    fun buildSectionSummary(item: PostItem2<*>, context: Context, linkColor: Int, typeface: Typeface?, onClickLink: (ValidSectionLink) -> Unit): CharSequence =
            item.buildSectionSummary(context, linkColor, typeface, onClickLink)

    fun buildAuthorByline(item: FeedItem, context: Context, linkColor: Int, typeface: Typeface? = null, onClickSectionLink: ((ValidSectionLink) -> Unit)? = null): CharSequence? =
            item.buildAuthorByline(context, linkColor, typeface, onClickSectionLink)

    fun formatRelativeTime(epochSeconds: Long, context: Context): CharSequence = flipboard.util.formatRelativeTime(epochSeconds, context)

    fun formatDate(epochSeconds: Long, context: Context): CharSequence = epochSeconds.formatDate(context)

    fun applyLinkSpans(text: CharSequence?, sectionLinks: List<ValidSectionLink>?, linkColor: Int, typeface: Typeface? = null, applyToAllLinks: Boolean = false,
                       onClickSectionLink: ((ValidSectionLink) -> Unit)? = null): CharSequence? =
            text?.applyLinkSpans(sectionLinks, linkColor, typeface, applyToAllLinks, onClickSectionLink)

    /** A reason text with its section links made tappable. */
    fun formatWithLinks(text: CharSequence, sectionLinks: List<ValidSectionLink>?, linkColor: Int, typeface: Typeface?, applyToAllLinks: Boolean,
                        onClickSectionLink: (ValidSectionLink) -> Unit): CharSequence =
            text.applyLinkSpans(sectionLinks, linkColor, typeface, applyToAllLinks, onClickSectionLink)

    /** A topic title the server sends as HTML, as styled text. */
    fun formatTopicTitle(title: String?): CharSequence = (title ?: "").fromHtml()
}
