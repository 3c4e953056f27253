package flipboard.gui.section

import android.content.Context
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.displayNameOrLabel
import flipboard.util.ImageManager
import android.text.format.DateUtils
import flipboard.toolbox.StringFormatter
import java.util.Locale

/**
 * Turns counters, author images and item attributions into what the rows show: "1.2K Followers",
 * an avatar URL, "By Author · 2h · Service".
 */
object MetricFormatter {

    /**
     * A count as shown to the user: below 1000 as is, then with one decimal and K, M or B
     * (1234 → "1.2K", 12345 → "12K", 2000000 → "2M").
     */
    @JvmStatic
    fun formatCount(count: Int): String {
        val abs = Math.abs(count.toLong())
        if (abs < 1000) return count.toString()
        val units = arrayOf("K", "M", "B")
        var value = abs.toDouble()
        var unit = -1
        while (value >= 1000 && unit < units.size - 1) {
            value /= 1000
            unit++
        }
        // One decimal below 10 of a unit, none above; a trailing ".0" is dropped.
        val text = if (value < 10) String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10) else Math.floor(value).toLong().toString()
        return (if (count < 0) "-" else "") + text.removeSuffix(".0") + units[unit]
    }

    /** The count of a metric: the server's text when it sent one, else the formatted raw count. */
    @JvmStatic
    fun formatCountString(context: Context, metric: Metric): String {
        val count = metric.value ?: formatCount(metric.raw)
        val label = labelFor(context, metric)
        return if (label.isEmpty()) count else "$count $label"
    }

    /** A metric as one line: its count followed by its label. */
    @JvmStatic
    fun format(context: Context, metric: Metric): String = formatCountString(context, metric)

    private fun labelFor(context: Context, metric: Metric): String {
        if (metric.displayName == null && metric.type == "follower") {
            return context.getString(if (metric.raw == 1) R.string.metric_follower_singular else R.string.metric_follower_plural)
        }
        return metric.displayNameOrLabel
    }

    /**
     * The attribution of an item: the author byline (in [linkColor]), then if asked the
     * item's age and its service's name, joined by the dot separator. Null when nothing is left.
     */
    @JvmStatic
    fun format(context: Context, section: Section?, item: FeedItem?, linkColor: Int, showAuthor: Boolean, showTime: Boolean, showService: Boolean): CharSequence? {
        if (item == null) return null
        val parts = ArrayList<CharSequence>()
        if (showAuthor) {
            val author = (item.authorSectionLink?.title ?: item.authorDisplayName)?.trim()?.takeIf { it.isNotEmpty() }
            author?.let { StringFormatter.format(context.getString(R.string.toc_magazine_byline), it) }?.let {
                val byline = android.text.SpannableString(it)
                byline.setSpan(android.text.style.ForegroundColorSpan(linkColor), 0, byline.length, 0)
                parts += byline
            }
        }
        if (showTime) item.dateCreated?.takeIf { it > 0 }?.let {
            parts += DateUtils.getRelativeTimeSpanString(it * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
        }
        if (showService) item.service?.let { FlipboardManager.instance.getConfigService(it)?.name }?.let { parts += it }
        if (parts.isEmpty()) return null
        val separator = context.getString(R.string.dot_separator)
        val builder = android.text.SpannableStringBuilder()
        parts.forEachIndexed { i, part ->
            if (i > 0) builder.append(separator)
            builder.append(part)
        }
        return builder
    }

    /** The URL of an author's picture; without one, the icon of the service the author is from. */
    @JvmStatic
    fun authorImageUrl(authorImage: Image?, service: String?): String? =
            authorImage?.getSmallestAvailableUrl() ?: service?.let { FlipboardManager.instance.getConfigService(it)?.icon32URL }

    /**
     * Loads an avatar into [imageView] as a circle with a border; with no URL it shows [placeholderRes]
     * (the default avatar when null).
     */
    @JvmStatic
    fun loadAvatar(context: Context, placeholderRes: Int?, url: String?, imageView: ImageView, size: Int, borderWidth: Int, borderColor: Int) {
        val placeholder = placeholderRes ?: R.drawable.avatar_default
        if (url == null) {
            imageView.setImageResource(placeholder)
            return
        }
        imageView.layoutParams?.let {
            if (size > 0) {
                it.width = size
                it.height = size
            }
        }
        ImageManager.with(context).placeholder(placeholder).circleCrop(borderWidth, borderColor).load(url).into(imageView)
    }
}
