/*
 * Extension functions that turn feed items, section summaries and cover authors into display text:
 * bylines, relative or absolute timestamps, and spans for links, typefaces and hashtags. The
 * byline and summary builders pick names and dates from the model and then hand the result to
 * applyLinkSpans. applyLinkSpans marks section links as clickable or restyled and then adds a
 * LinkHelper.LinkSpan to every web URL it finds. formatRelativeTime picks formatAge for times
 * within the past week and formatDate for older ones.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.util.Patterns
import android.view.View
import flipboard.app.R
import flipboard.ads.PostItem2
import flipboard.gui.section.cover.CoverAuthor
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.trimToNull
import java.util.concurrent.TimeUnit

/**
 * Builds a text presentation of a section summary from its individual elements.
 */
fun PostItem2<*>.buildSectionSummary(context: Context, linkColor: Int, typeface: Typeface?, onClickLink: (ValidSectionLink) -> Unit): CharSequence {
    val sectionLink = this.authorLink
    // The link title wins over authorName only when it is non-blank after trimming.
    val sectionDisplayName = sectionLink?.title?.trimToNull() ?: authorName
    val date = item.legacyItem.dateCreated?.let { formatRelativeTime(it, context) }
    val stat = sourceDomain?.trimToNull()

    // listOfNotNull drops any missing name, date or domain, so the separator appears only between
    // the parts that are present.
    val result = listOfNotNull(sectionDisplayName, date, stat).joinToString(context.getString(R.string.dot_separator))
    return if (sectionLink == null) {
        result
    } else {
        // Leaving applyToAllLinks false means the author link gets a span only if its type is
        // "textLink" or "author".
        result.applyLinkSpans(listOf(sectionLink), linkColor, typeface, onClickSectionLink = onClickLink)
    }
}

/**
 * Builds an author byline (author name with the item's section links).
 */
fun FeedItem.buildAuthorByline(context: Context, linkColor: Int, typeface: Typeface? = null, onClickSectionLink: ((ValidSectionLink) -> Unit)? = null): CharSequence? {
    val authorSectionLink = this.authorSectionLink
    val authorName = authorSectionLink?.title ?: authorDisplayName
    // Returns null when both the link title and the display name are null or blank.
    val trimmedAuthorName = authorName?.trimToNull() ?: return null
    val byline = StringFormatter.format(context.getString(R.string.toc_magazine_byline), trimmedAuthorName) ?: return null
    // Section links that fail toValidSectionLink are dropped, and the rest are matched against the
    // byline text.
    val sectionLinks = this.sectionLinks?.mapNotNull { it.toValidSectionLink() }
    return byline.applyLinkSpans(sectionLinks, linkColor, typeface, onClickSectionLink = onClickSectionLink)
}

/**
 * Builds an author byline for a TOC cover.
 */
fun List<CoverAuthor>.buildCoverByline(context: Context): CharSequence? {
    val names = map { it.name }
    // Each list size picks a format: with 0 authors there is no byline, 1 or 2 authors are all
    // named, and larger lists name only the first.
    return when (size) {
        0 -> null
        1 -> StringFormatter.format(context.getString(R.string.toc_magazine_byline), names[0])
        2 -> StringFormatter.format(context.getString(R.string.section_cover_by_xx_and_x_format), names[0], names[1])
        else -> {
            // With 4 authors, others is 3 and the text names the first author followed by a count
            // of 3.
            val others = size - 1
            val formatId = when (others) {
                1 -> R.string.section_cover_by_x_and_n_other_person_format
                else -> R.string.section_cover_by_xx_and_n_others_format
            }
            StringFormatter.format(context.getString(formatId), names[0], others)
        }
    }
}

/**
 * Formats a timestamp in seconds as an age if it is within the last week, otherwise as a date.
 */
fun formatRelativeTime(epochSeconds: Long, context: Context): CharSequence {
    // The seconds are converted to milliseconds, and 604,800,000 ms is 7 days, so items up to
    // exactly one week old get a relative age.
    val itemDateWithinOneWeek = System.currentTimeMillis() - 1000 * epochSeconds <= 604800000
    // Passing abbreviated = false makes older items show only the date, without the time.
    return if (itemDateWithinOneWeek) formatAge(epochSeconds, context) else epochSeconds.formatDate(context, false)
}

/**
 * Formats a date to display in relative format.
 */
fun formatAge(epochSeconds: Long, context: Context): CharSequence {
    // Clamping to 0 makes timestamps in the future read as "just now" and never produce a negative
    // age.
    val age = (System.currentTimeMillis() - 1000 * epochSeconds).coerceAtLeast(0)
    return when {
        age < 60_000L -> context.getString(R.string.just_now)
        // The thresholds are 1 minute, 1 hour, 1 day and 2 days in milliseconds. For example, an
        // age of 90 minutes falls here and toMinutes gives 90.
        age < 3600000L -> StringFormatter.format(context.getString(R.string.n_m_format), TimeUnit.MILLISECONDS.toMinutes(age))
        age < 86400000L -> StringFormatter.format(context.getString(R.string.n_h_format), TimeUnit.MILLISECONDS.toHours(age))
        // An age from 24 up to 48 hours is shown as "yesterday" instead of a count of hours. For
        // example, 30 hours lands here.
        age < 172800000L -> context.getString(R.string.yesterday)
        else -> StringFormatter.format(context.getString(R.string.n_d_format), TimeUnit.MILLISECONDS.toDays(age))
    }
}

/**
 * The seconds are scaled by 1000 before formatting. abbreviated = true adds the time to the date,
 * while false shows only the date.
 */
fun Long.formatDate(context: Context, abbreviated: Boolean = true): CharSequence =
        DateUtils.formatDateTime(context, this * 1000, when (abbreviated) {
            true -> DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
            else ->  DateUtils.FORMAT_SHOW_DATE
        })

/**
 * Highlights parts of the body text as clickable links.
 */
fun CharSequence.applyLinkSpans(sectionLinks: List<ValidSectionLink>?,
        linkColor: Int,
        typeface: Typeface? = null,
        applyToAllLinks: Boolean = false,
        onClickSectionLink: ((ValidSectionLink) -> Unit)? = null): CharSequence {

    // valueOf wraps the receiver as a Spannable, so spans can be set on it in place.
    val spannable = SpannableString.valueOf(this)

    // unless all links are requested, only text links and author links are highlighted
    val relevantLinks = if (applyToAllLinks) {
        sectionLinks
    } else {
        sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
    }
    relevantLinks?.forEach { sectionLink ->
        val displayName = sectionLink.referringText?.trimToNull() ?: sectionLink.title?.trimToNull() ?: return@forEach
        // An explicit referringTextLoc start takes priority. Otherwise the first occurrence of the
        // display name is used, so repeated names mark only their first occurrence.
        val firstIndexOf = sectionLink.referringTextLoc?.getOrNull(0) ?: spannable.indexOf(displayName)
        // A display name that does not appear in the text gives -1 and is skipped.
        if (firstIndexOf > -1) {
            val lastIndexOf = firstIndexOf + displayName.length
            // A clickable span is added only when a callback exists, and its paint takes
            // linkColor.
            if (onClickSectionLink != null) {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onClickSectionLink(sectionLink)
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = linkColor
                    }
                }, firstIndexOf, lastIndexOf, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            if (typeface != null) {
                spannable.setSpan(TypefaceSpan(typeface), firstIndexOf, lastIndexOf, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
    // URLs are matched across the whole text, whatever the section-link filtering did, so web
    // links always become LinkSpans.
    val matcher = Patterns.WEB_URL.matcher(spannable)
    while (matcher.find()) {
        spannable.setSpan(LinkHelper.LinkSpan(matcher.group(), linkColor), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

/**
 * Prepends a hashtag symbol in the light typeface and a smaller size.
 */
fun CharSequence.decorateHashtag(): CharSequence {
    val spannable = SpannableStringBuilder()
    val sizeSpan = RelativeSizeSpan(0.5f)
    // On the new empty builder, hashStart and hashEnd are both 0, so both spans cover only the "#"
    // at index 0 to 1.
    val hashStart = spannable.length
    val fontSpan = TypefaceSpan(FlipboardManager.instance.lightTypeface)
    val hashEnd = spannable.length
    spannable.append("#")
    spannable.setSpan(fontSpan, hashEnd, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    // The exclusive end keeps the text appended next outside both spans, so only the "#" is shrunk
    // to half size and drawn light.
    spannable.setSpan(sizeSpan, hashStart, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    spannable.append(this)
    // Wrapping the builder in SpannedString returns an immutable copy of the text and its spans.
    return SpannedString(spannable)
}
