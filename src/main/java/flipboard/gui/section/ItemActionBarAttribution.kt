/*
 * Builds a horizontal attribution row for a feed item: a face pile of author avatars, a badge for
 * the kind of action (add, like or tweet), a one-line title naming who acted, and a subtitle that
 * describes the action and ends with its time. bindItem works from the item's referred-by list,
 * and bindStatusItem works from the item itself or the original it adds. Both bind methods store
 * item and section, which buildAttributionText and buildSubtitle read along with the list they
 * receive, so one of the bind methods must run before either builder. Title and subtitle are
 * spannable text whose clickable spans open sections through SectionNavigator, and the inverted
 * setter recolors both text views.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.ObservableHelper.getColor as contextColor
import flipboard.util.DateFormatter
import flipboard.util.TextUtil
import flipboard.util.TypefaceSpan
import flipboard.service.getSectionInfo

class ItemActionBarAttribution : LinearLayout {

    /**
     * Inflating attaches the layout's children to this view, so avatarView can only be reached and
     * sized after the inflate call.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Same setup as the one-argument constructor, used when the view is inflated from XML with
     * attributes.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Set by bindItem or bindStatusItem. Because these are lateinit, calling buildAttributionText
     * or buildSubtitle before either bind throws.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * Child views looked up by id in the layout inflated by the constructors.
     */
    private val avatarView: OverlappingFacePileView by bindView(R.id.attribution_face_pile)
    private val badgeView: AttributionBadgeView by bindView(R.id.attribution_badge)
    private val titleView: FLTextView by bindView(R.id.attribution_title)
    private val subtitleView: FLTextView by bindView(R.id.attribution_subtitle)

    /**
     * Switches title and subtitle between white_50 and black and passes the flag on to each
     * FLTextView. The avatar and badge views are left unchanged.
     */
    var inverted = false
        set(isInverted) {
            field = isInverted
            val textColor = if (isInverted) contextColor(context, R.color.white_50) else contextColor(context, R.color.black)
            for (view in listOf(titleView, subtitleView)) {
                view.setTextColor(textColor)
                view.setInverted(isInverted)
            }
        }

    /**
     * Credits the item's referrers. A null referred-by list or a null first entry hides the whole
     * row, and the earlier contents stay in place, hidden.
     */
    fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        val items = item.getReferredByItems()
        val firstReferredItem = items?.first()
        if (items == null || firstReferredItem == null) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            val singleLink = firstReferredItem.getAuthorSectionLink()
            val singleItemText = singleLink?.shortSummary

            val clickItems: List<FeedItem>
            when {
                // The first referrer is credited alone when it carries its own text or its author
                // link has a short summary. Otherwise every referrer of the same type is grouped
                // and duplicate usernames are dropped, so likes by users a, b and a give two
                // credited items.
                !firstReferredItem.getPlainText().isNullOrEmpty() || !singleItemText.isNullOrEmpty() -> {
                    clickItems = listOf(firstReferredItem)
                }
                else -> {
                    // items of the same type, one per author username
                    clickItems = items.filter { it.getType() == firstReferredItem.getType() }.distinctBy { it.getAuthorUsername() }
                }
            }

            // The title is held to one line whether it holds a single author or a count phrase.
            titleView.text = buildAttributionText(clickItems)
            TextUtil.setMaxLines(titleView, 1)

            val subTitleText = buildSubtitle(clickItems)
            // SpannableString and SpannableStringBuilder implement Spanned, so only a plain String
            // result (a resource phrase, a summary or a date-only line) gets the one-line limit.
            if (subTitleText !is Spanned) {
                // plain subtitle without spans is limited to one line
                TextUtil.setMaxLines(subtitleView, 1)
            }
            subtitleView.text = subTitleText

            // The click handler captures this bind's clickItems. It navigates only when exactly
            // one item is credited and that item has an author section link.
            avatarView.facePileList = buildFacePileList(clickItems)
            avatarView.setOnClickListener {
                // show user if only one avatar
                if (clickItems.size == 1) {
                    clickItems.firstOrNull()?.getAuthorSectionLink()?.let { link ->
                        SectionNavigator.create(link).navigate(context, "layout")
                    }
                }
            }
            // The badge always follows the first referrer, even when several items are grouped.
            setBadge(firstReferredItem)
        }
    }

    /**
     * Unlike bindItem, this never hides the row, changes line limits or sets an avatar click
     * handler, and it always credits exactly one item.
     */
    fun bindStatusItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // a status adding another item is attributed to the original item
        val items = if (item.isStatus() &&
                item.getPrimaryItem().isAttributionAdd() &&
                item.findOriginal() != item) {
            listOf(item.findOriginal())
        } else {
            listOf(item)
        }

        titleView.text = buildAttributionText(items)
        subtitleView.text = buildSubtitle(items)
        avatarView.facePileList = buildFacePileList(items)
        setBadge(items.first())
    }

    /**
     * Checks add, then like, then tweet, so an item that matches several of these gets the first
     * match. An item that matches none hides the badge.
     */
    private fun setBadge(item: FeedItem) {
        val type = when {
            item.isAttributionAdd() -> AttributionBadgeView.Type.ADD
            item.isAttributionLike() -> AttributionBadgeView.Type.LIKE
            item.isAttributionTweet() -> AttributionBadgeView.Type.TWEET
            else -> null
        }
        if (type != null) {
            badgeView.setAttribution(type)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * The branches are tried in order and mix the passed list with the stored item: a retweet
     * credits the original author, a status adding another item credits that original, a quote
     * tweet credits the stored item's author, one item credits its author link, and several items
     * get a count phrase. A branch that finds nothing to append returns empty text.
     */
    fun buildAttributionText(items: List<FeedItem>): CharSequence {
        val spannableStringBuilder = SpannableStringBuilder()
        val firstItem = items.first()
        val primaryItem = item.getPrimaryItem()
        when {
            primaryItem.isRetweetText() -> {
                val originalItem = firstItem.findOriginal()
                spannableStringBuilder.append(TextUtil.formatAuthorLink(originalItem, section, "layout"))
                // The username follows the linked name after a space and is grayed by
                // formatUsername.
                originalItem.getAuthorUsername()?.let {
                    spannableStringBuilder.append(" ")
                    spannableStringBuilder.append(formatUsername(it))
                }
            }
            item.isStatus() && item.isAttributionAdd() && item.findOriginal() != item -> {
                // status adding another item: show the original author
                val commentItem = item.findOriginal()
                if (commentItem.getAuthorDisplayName() != null) {
                    spannableStringBuilder.append(TextUtil.formatAuthorLink(commentItem, section, "layout"))
                }
                commentItem.getAuthorUsername()?.let {
                    spannableStringBuilder.append(" ")
                    spannableStringBuilder.append(formatUsername(it))
                }
            }
            // Quote tweet: the first listed item is a tweet and the stored primary item points at
            // a different original.
            firstItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem -> {
                // quote tweet
                if (isAuthorInSection(item, section)) {
                    // author belongs to this section, so bold the display name instead of linking it
                    val displayName = item.getAuthorDisplayName() ?: ""
                    // A null display name becomes an empty bold span, so only the username
                    // appears.
                    val spannable = SpannableStringBuilder(displayName)
                    spannable.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, spannable.length, 0)
                    spannableStringBuilder.append(spannable)
                } else if (item.getAuthorDisplayName() != null) {
                    spannableStringBuilder.append(TextUtil.formatAuthorLink(item, section, "layout"))
                }
                item.getAuthorUsername()?.let {
                    spannableStringBuilder.append(" ")
                    spannableStringBuilder.append(formatUsername(it))
                }
            }
            // Nothing is appended when the author link cannot be formatted. Tweets also get the
            // gray username.
            items.size == 1 -> {
                TextUtil.formatAuthorLink(firstItem, section, "layout")?.let {
                    spannableStringBuilder.append(it)
                    if (firstItem.isAttributionTweet()) {
                        firstItem.getAuthorUsername()?.let {
                            spannableStringBuilder.append(" ")
                            spannableStringBuilder.append(formatUsername(it))
                        }
                    }
                }
            }
            // With three items, the plural format receives the first author's name and 2. With two
            // items, the singular format receives the name and 1. Nothing is appended when the
            // first author has no display name.
            items.size > 1 -> {
                val firstAuthor = firstItem.getAuthorDisplayName()
                if (!firstAuthor.isNullOrEmpty()) {
                    val formatStringId = if (items.size > 2) {
                        R.string.multiple_person_like_plural_format
                    } else {
                        R.string.multiple_person_like_singular_format
                    }
                    val singleOut = StringFormatter.format(resources.getString(formatStringId), firstAuthor, items.size - 1)
                    // The builder is empty before this append, so indexOf finds the name inside
                    // the formatted phrase wherever the resource places it.
                    val start = spannableStringBuilder.append(singleOut).indexOf(firstAuthor)
                    val end = start + firstAuthor.length
                    // Overriding updateDrawState to set only the color replaces the span's default
                    // link styling, so the name is drawn in plain black.
                    val clickSpan = object : TextUtil.ColoredLinkSpan(Color.BLACK) {
                        override fun onClick(widget: View) {
                            firstItem.getAuthorSectionLink()?.let {
                                SectionNavigator.create(it).navigate(context, "layout")
                            }
                        }

                        override fun updateDrawState(textPaint: TextPaint) {
                            textPaint.color = color
                        }
                    }
                    spannableStringBuilder.setSpan(clickSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    // The name is both clickable and set in the medium typeface over the same
                    // start and end range.
                    spannableStringBuilder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), start, end, 0)
                }
            }
        }
        return spannableStringBuilder
    }

    /**
     * Formats the username with the resource pattern and grays the whole result, placeholder text
     * included.
     */
    private fun formatUsername(username: String): SpannableString {
        val formattedString = StringFormatter.format(context.getString(R.string.flipboard_username_format), username)
        val spannableString = SpannableString(formattedString)
        spannableString.setSpan(ForegroundColorSpan(contextColor(context, R.color.gray_light)), 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Picks an action phrase in branch order, then adds the creation date. Returns null only when
     * no branch yields text and the item has no positive creation time.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val firstItem = items.first()
        val primaryItem = item.getPrimaryItem()
        var charSequence: CharSequence? = null

        when {
            primaryItem.isRetweetText() -> {
                val retweetAuthor = primaryItem.getAuthorDisplayName()
                // A null or empty name stays as the result and skips the formatting below. A
                // non-empty name is replaced by one of the two formatted forms, or by null when no
                // author link can be built.
                charSequence = retweetAuthor
                if (!retweetAuthor.isNullOrEmpty()) {
                    if (isAuthorInSection(primaryItem, section)) {
                        // author belongs to this section, so bold the display name instead of linking it
                        val sb = SpannableStringBuilder(retweetAuthor)
                        sb.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, sb.length, 0)
                        val username = primaryItem.getAuthorUsername()
                        if (username != null) {
                            sb.append(" ")
                            sb.append(formatUsername(username))
                        }
                        // formatWithResource inserts the builder itself at the %s position, so the
                        // bold span and the gray username span stay attached.
                        charSequence = formatWithResource(R.string.attribution_retweet_subtitle, sb)
                    } else {
                        // linked display name
                        val builder = TextUtil.formatAuthorLink(primaryItem, section, "layout")
                        charSequence = if (builder != null) {
                            formatWithResource(R.string.attribution_retweet_subtitle, builder)
                        } else {
                            null
                        }
                    }
                }
            }
            // The quote-tweet subtitle names the original's author, while the title names the
            // quoting author.
            primaryItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem -> {
                // quote tweet: bold display name of the original author, followed by the username
                val originalItem = primaryItem.findOriginal()
                val quotedDisplayName = originalItem.getAuthorDisplayName() ?: ""
                val sb = SpannableStringBuilder(quotedDisplayName)
                sb.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, sb.length, 0)

                val username = originalItem.getAuthorUsername()
                if (username != null) {
                    sb.append(" ")
                    sb.append(formatUsername(username))
                }
                charSequence = formatWithResource(R.string.attribution_quote_tweet_subtitle, sb)
            }
            firstItem.isAttributionAdd() -> {
                // The magazine is linked only when it differs from the section being viewed. A
                // blank title or the same section gives the plain added-this-story text.
                val link = firstItem.getMagazineSectionLink()
                val magazineName = link?.title
                if (magazineName.isNullOrBlank()) {
                    charSequence = context.resources.getString(R.string.added_this_story)
                } else {
                    if (section.getSectionInfo().remoteid != link?.remoteid) {
                        val addedToMagazine = context.resources.getString(R.string.added_to_magazine_format)
                        // The magazine name is drawn in brand red, and tapping it opens the
                        // magazine's section link.
                        charSequence = formatWithLink(addedToMagazine, magazineName, object : TextUtil.ColoredLinkSpan(contextColor(context, R.color.brand_red)) {
                            override fun onClick(widget: View) {
                                SectionNavigator.create(link).navigate(context, "layout")
                            }

                            override fun updateDrawState(textPaint: TextPaint) {
                                textPaint.color = color
                            }
                        })
                    } else {
                        charSequence = context.resources.getString(R.string.added_this_story)
                    }
                }
            }
            firstItem.isAttributionLike() -> {
                charSequence = context.resources.getString(R.string.liked_this_story)
            }
            // Prefers the author link's short summary and falls back to the tweeted-this-story
            // text when the summary is null or empty.
            firstItem.isAttributionTweet() -> {
                charSequence = firstItem.getAuthorSectionLink()?.shortSummary
                if (charSequence.isNullOrEmpty()) {
                    charSequence = context.resources.getString(R.string.tweeted_this_story)
                }
            }
        }

        // Creation times are in seconds, hence the multiplication by 1000 before formatting. Zero
        // or negative times leave the subtitle without a date.
        if (firstItem.getDateCreated() > 0) {
            // append the creation time, keeping the spans of the attribution text
            val createdText = DateFormatter.format(context, firstItem.getDateCreated() * 1000, true)
            charSequence?.let {
                // Spans are recorded with their offsets before formatting and then set again at
                // the same offsets on the formatted string, with flags reset to 0. A non-Spannable
                // value skips this and uses the formatted string as is.
                val spanRanges: MutableList<SpanRange>?
                if (it is Spannable) {
                    val spans = it.getSpans(0, it.length, Any::class.java)
                    spanRanges = spans?.map { span -> SpanRange(span, it.getSpanStart(span), it.getSpanEnd(span)) }?.toMutableList()
                } else {
                    spanRanges = null
                }
                val timeInSubtitle = StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), it, createdText)
                if (spanRanges == null) {
                    charSequence = timeInSubtitle
                } else {
                    val spannableString = SpannableString(timeInSubtitle)
                    for (span in spanRanges) {
                        spannableString.setSpan(span.span, span.start, span.end, 0)
                    }
                    charSequence = spannableString
                }
            } ?: run {
                // With no action text, the subtitle is only the formatted date.
                charSequence = createdText
            }
        }

        return charSequence
    }

    /**
     * Holds a span object and the start and end offsets it had in the unformatted subtitle.
     */
    private class SpanRange constructor(
        val span: Any,
        val start: Int,
        val end: Int
    )

    /**
     * True when the section's remote id contains the author section link's remote id. A missing
     * link or remote id gives false.
     */
    private fun isAuthorInSection(item: FeedItem, section: Section) =
        item.getAuthorSectionLink()?.remoteid?.let { section.getRemoteId().contains(it) } ?: false

    /**
     * A retweet collapses to one face for its original author, provided that author has a display
     * name. Otherwise each item that has a display name gives one face, in list order, using the
     * smallest available image URL.
     */
    private fun buildFacePileList(items: List<FeedItem>): List<OverlappingFacePileView.Face> {
        // a single face for the original author of a retweet
        val retweetItem = items
            .firstOrNull { it.isRetweetText() }
            ?.takeIf { it.isRetweetText() }
            ?.findOriginal()
        if (retweetItem != null) {
            retweetItem.getAuthorDisplayName()?.let {
                val facePile = OverlappingFacePileView.Face(it, retweetItem.getAuthorImage()?.getSmallestAvailableUrl())
                return listOf(facePile)
            }
        }
        return items.mapNotNull { item ->
            item.getAuthorDisplayName()?.let { OverlappingFacePileView.Face(it, item.getAuthorImage()?.getSmallestAvailableUrl()) }
        }
    }

    /**
     * The span starts at the %s index in the raw format, which matches the title's position in the
     * output because the text before %s is copied unchanged. For example, "Added to %s" with the
     * title "Tech" gives a span from 9 to 13.
     */
    private fun formatWithLink(formatString: String, replaceString: String, clickSpan: TextUtil.ColoredLinkSpan): SpannableStringBuilder {
        val magazineTitleStart = formatString.indexOf("%s")
        val quantityAttribution = StringFormatter.format(formatString, replaceString)
        val magazineTitleEnd = magazineTitleStart + replaceString.length
        val spannableStringBuilder = SpannableStringBuilder(quantityAttribution)
        spannableStringBuilder.setSpan(clickSpan, magazineTitleStart, magazineTitleEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), magazineTitleStart, magazineTitleEnd, 0)
        return spannableStringBuilder
    }

    /**
     * Splices the text around the first %s by hand: the prefix, then the subtitle as given with
     * its spans, then everything after the two-character placeholder. Any other specifiers in the
     * resource stay as literal text.
     */
    private fun formatWithResource(format: Int, subtitle: CharSequence?): SpannableStringBuilder {
        val formatString = context.resources.getString(format)
        val replacementStart = formatString.indexOf("%s")
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(formatString.subSequence(0, replacementStart))
        spannableStringBuilder.append(subtitle)
        spannableStringBuilder.append(formatString.subSequence(replacementStart + "%s".length, formatString.length))
        return spannableStringBuilder
    }
}
