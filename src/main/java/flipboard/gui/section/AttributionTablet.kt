/*
 * Builds the tablet attribution header for a feed item: a flip byline or retweet row, an avatar, a
 * linked author title, a service icon, a subtitle and a topic tag. bind fills the lateinit
 * section, item and serviceItem fields and picks one of three title paths, then calls
 * updateSubtitle, which in turn calls updateColors. While the view is attached, a commentary
 * observer on the item's original reruns updateSubtitle, so bind must run before the view is
 * attached to a window. onMeasure and onLayout place the children by hand: a header row first,
 * then an avatar column, a centre stack of title, retweet row and subtitle row, and a topic tag at
 * the end side.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import flipboard.gui.AdContainerView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.ShareMessageBuilder
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.util.AppServices
import flipboard.util.ImageManager
import flipboard.util.LinkFormatter
import flipboard.util.formatRelativeTime
import kotlin.math.max
import flipboard.service.containsLink

/**
 * A click opens the bound item through AppServices, so the view's context must be an Activity for
 * the cast to succeed, and a click before bind fails because item and section are still
 * uninitialised.
 */
class AttributionTablet : AdContainerView, AttributionView {

    private val titleTextView: FLTextView by bindView(R.id.attribution_title)
    private val avatarImageView: ImageView by bindView(R.id.attribution_avatar)
    private val serviceIconView: FLMediaView by bindView(R.id.attribution_service_icon)
    private val subtitleTextView: FLTextView by bindView(R.id.attribution_subtitle)

    private val flippedTitleTextView: FLTextView by bindView(R.id.flipped_attribution_title)
    private val relatedTopicTagView: TopicTagView by bindView(R.id.attribution_topic_tag)

    private val retweetIconView: ImageView by bindView(R.id.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by bindView(R.id.attribution_retweet_author)

    /**
     * Reading any of these three lateinit fields before bind throws
     * UninitializedPropertyAccessException; this includes a click or attachment to a window before
     * bind.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem, but bind swaps in that item's original for flips and retweets,
     * so the avatar, title, service icon and subtitle service name all describe the original
     * author.
     */
    private lateinit var serviceItem: FeedItem
    /**
     * Read when LinkFormatter builds spans in bind and updateSubtitle, so spans already built keep
     * the colour mode that was current at that time.
     */
    private var inverted = false
    private var attributionViews: List<View> = emptyList()

    /**
     * Kept in a field so onDetachedFromWindow removes the same observer instance that
     * onAttachedToWindow added.
     */
    private val commentaryObserver = CommentaryObserver()

    inner class CommentaryObserver : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            // Only the subtitle depends on commentary (item.reason), so a change rebuilds just
            // that line, deferred through whenReady.
            FlipboardManager.instance.whenReady { updateSubtitle() }
        }
    }

    constructor(context: Context) : super(context) {
        setOnClickListener {
            AppServices.openItem(item, this.section, this.context as Activity, "layout_button", false)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setOnClickListener {
            AppServices.openItem(item, this.section, this.context as Activity, "layout_button", false)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setOnClickListener {
            AppServices.openItem(item, this.section, this.context as Activity, "layout_button", false)
        }
    }

    /**
     * Three paths fill the title. An item that is its own primary item and has an author section
     * link uses that link's title and image and hides the service icon. Otherwise, if the primary
     * item's original differs from it, a flip byline or retweet row is added and the original
     * becomes serviceItem. The avatar, title and service icon are then taken from serviceItem.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        this.serviceItem = item.primaryItem
        val attributionItem = serviceItem.findOriginal()

        // Item with its own author section link
        val authorSectionLink = item.authorSectionLink
        if (item === serviceItem && authorSectionLink != null) {
            titleTextView.text = authorSectionLink.title
            if (authorSectionLink.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .load(authorSectionLink.image)
                        .placeholder(R.drawable.avatar_default)
                        .into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE

            // Flips and retweets
        } else {
            // Reference inequality means findOriginal returned a different item, so serviceItem is
            // a flip or retweet wrapper around that original.
            if (attributionItem !== serviceItem) {
                val originalItem = serviceItem
                serviceItem = attributionItem

                // Apply flip
                if (originalItem.service == "flipboard") {
                    flippedTitleTextView.visibility = View.VISIBLE
                    val authorName = originalItem.authorDisplayName

                    val magazineSectionLink = originalItem.getMagazineSectionLink()
                    // The magazine link is only spelled out and linked when containsLink reports
                    // that the current section does not hold it; otherwise the shorter "flipped
                    // by" text without a link is used.
                    if (magazineSectionLink != null && !section.containsLink(magazineSectionLink)) {
                        val flippedByText = StringFormatter.format(
                                resources.getString(R.string.flipped_by_user_in_magazine_tablet_format),
                                authorName, magazineSectionLink.title)
                        flippedTitleTextView.text = LinkFormatter.format(
                                flippedByText,
                                listOf(magazineSectionLink),
                                section,
                                item.getFlintAd(),
                                "sectionLink",
                                inverted, null)
                    } else {
                        val flippedByText = StringFormatter.format(
                                resources.getString(R.string.flipped_by_user_format),
                                authorName)
                        flippedTitleTextView.text = flippedByText
                    }

                    // Apply retweet
                } else {
                    // For a status item the row names the item's own author; otherwise it names
                    // serviceItem's author, which at this point is already the original.
                    var retweetedItem = item
                    if (!item.isStatus) {
                        retweetedItem = serviceItem
                    }
                    retweetAuthorTextView.visibility = View.VISIBLE
                    retweetAuthorTextView.text = retweetedItem.authorDisplayName
                    retweetIconView.visibility = View.VISIBLE
                    attributionViews = listOf<View>(retweetIconView, retweetAuthorTextView)
                }
            }

            // Author image
            val authorImage = serviceItem.authorImage
            val image = authorImage?.image
            if (image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .load(image)
                        .placeholder(R.drawable.avatar_default)
                        .into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }

            // Flipped-into-magazine title text
            var usingFlippedStyle = false
            // serviceItem may already be the original here, so this checks the original's service.
            // The linked magazine title needs a non-blank title and a link that the section does
            // not contain.
            if (serviceItem.service == "flipboard") {
                val magazineSectionLink = serviceItem.magazineSectionLink
                if (magazineSectionLink != null && magazineSectionLink.title != null && !magazineSectionLink.title.isBlank()) {
                    if (!section.containsLink(magazineSectionLink)) {
                        val titleText = StringFormatter.format(resources.getString(R.string.flipped_by_user_in_magazine_format), serviceItem.authorDisplayName, magazineSectionLink.title)
                        titleTextView.setText(LinkFormatter.format(
                                titleText,
                                listOf(magazineSectionLink),
                                section,
                                item.getFlintAd(),
                                "sectionLink",
                                inverted, null))
                        usingFlippedStyle = true
                    }
                }
            }

            // Default title text
            if (!usingFlippedStyle) {
                val titleText = LinkFormatter.format(
                        serviceItem.authorDisplayName,
                        serviceItem.sectionLinks,
                        section,
                        null,
                        "layout")
                titleTextView.setText(titleText)
            }

            // Service icon
            val service = FlipboardManager.instance.getConfigService(serviceItem.service)
            if (serviceItem.service != null) {
                if ("googlereader" != serviceItem.service && service.icon32URL != null) {
                    ImageManager.with(context)
                            .load(service.icon32URL)
                            .into(serviceIconView)
                } else {
                    serviceIconView.visibility = View.GONE
                }
            } else {
                serviceIconView.visibility = View.GONE
            }
        }

        // Everything below is the same regardless of source
        updateSubtitle()

        // Content tag
        val topicSectionLink = item.topicSectionLink
        // The topic tag is only made visible when its link title is non-blank; this block never
        // hides it.
        if (topicSectionLink != null && topicSectionLink.title != null && !topicSectionLink.title.isBlank()) {
            relatedTopicTagView.bind(this.section, item, topicSectionLink)
            relatedTopicTagView.visibility = View.VISIBLE
        }

        // Adjust visibility if necessary
        if (item.hideAvatar) {
            avatarImageView.visibility = View.GONE
        }

        // High quality flag
        val icon: Drawable?
        if (item.contentQuality == "high") {
            icon = context.getDrawable(R.drawable.ic_redbolt)
        } else {
            icon = null
        }
        // Passing null removes a high-quality bolt left over from an earlier bind of this recycled
        // view.
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
    }

    /**
     * Text colours change only when the flag actually flips, but the background selector is
     * reapplied on every call.
     */
    override fun setInverted(inverted: Boolean) {
        val wasInverted = this.inverted
        this.inverted = inverted
        if (inverted != wasInverted) {
            this.updateColors()
            flippedTitleTextView.setInverted(inverted)
            titleTextView.setInverted(inverted)
            subtitleTextView.setInverted(inverted)
            subtitleTextView.setTextColor(ObservableHelper.getColor(context, if (inverted) R.color.white_70 else R.color.grey_text_attribution))
        }
        setBackgroundResource(if (inverted) R.drawable.rich_item_white_selector else R.drawable.rich_item_grey_selector)
    }

    /**
     * Joins the timestamp, the service name and the commentary with the dot separator, dropping
     * nulls. For example, with the date hidden and no commentary, only the service name remains.
     * Commentary comes from reason.text, or from the first section link's referringText, and only
     * when that link exists and is not already in the section.
     */
    private fun updateSubtitle() {
        // Dynamic subtitle text
        val timestampString = if (item.hideTimelineDate) null else formatRelativeTime(item.dateCreated, context).toString()
        val serviceNameString = ObservableHelper.toText(ShareMessageBuilder.build(context, serviceItem))
        val reason = item.reason
        val firstLink = reason?.sectionLinks?.getOrNull(0)
        val commentaryString = if (firstLink != null && !section.containsLink(firstLink))
            (reason?.text ?: firstLink.referringText) else null

        val footerText = listOfNotNull(timestampString, serviceNameString, commentaryString).joinToString(separator = resources.getString(R.string.dot_separator))
        // Link spans are only built when there is commentary to link; otherwise the plain joined
        // text is set.
        val footerTextStyled = if (commentaryString.isNullOrBlank())
            footerText
        else
            LinkFormatter.format(footerText, listOfNotNull(firstLink), section, item.getFlintAd(), "sectionLink", inverted, null)
        ObservableHelper.setText(subtitleTextView, footerTextStyled)

        // Reapplies the title colours and the inverted tag rule after every rebuild, including
        // rebuilds started by the commentary observer.
        updateColors()
    }

    private fun updateColors() {
        // Title colors
        val textColor = ObservableHelper.getColor(context, if (inverted) R.color.white else R.color.true_black)
        titleTextView.setTextColor(textColor)
        flippedTitleTextView.setTextColor(textColor)

        // Hide the gray related topic tag if we have a dark background
        if (inverted) {
            relatedTopicTagView.visibility = View.GONE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Add observer
        item.primaryItem.findOriginal().addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Remove observer
        item.primaryItem.findOriginal().removeObserver(commentaryObserver)
    }

    /**
     * Measures the view at the full width from widthMeasureSpec. The height is the padding, plus
     * the flipped header row, plus the tallest of the avatar, the centre stack and the topic tag.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = paddingTop + paddingBottom
        var width = 0

        // Flipped byline header row
        measureChildView(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        height += flippedTitleTextView.usedHeight

        // Left avatar column
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        width += avatarImageView.usedWidth

        // The tag may only use space after secondBlockLeft. For example, with a max width of 1000,
        // padding of 20 on each side and a 60 wide avatar, blockWidth is 450 and secondBlockLeft
        // is 510, so the tag can take at most about half of the width left beside the avatar.
        val blockWidth = (maxWidth - paddingLeft - paddingRight - width) / 2
        val secondBlockLeft = width + blockWidth

        // Right related topic tag column
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, secondBlockLeft, heightMeasureSpec, 0)
        width += relatedTopicTagView.usedWidth

        // Center title and meta column
        measureChildWithMargins(titleTextView, widthMeasureSpec, width, heightMeasureSpec, 0)
        val stackHeight = titleTextView.usedHeight
        var linkHeight = 0
        var metaHeight = 0

        // Retweet row
        measureChildWithMargins(retweetIconView, widthMeasureSpec, width, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, width + retweetIconView.usedWidth, heightMeasureSpec, 0)
        linkHeight += max(retweetIconView.usedHeight, retweetAuthorTextView.usedHeight)

        // Service icon row
        measureChildWithMargins(serviceIconView, widthMeasureSpec, width, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, width + serviceIconView.usedWidth, heightMeasureSpec, 0)
        metaHeight += max(serviceIconView.usedHeight, subtitleTextView.usedHeight)
        // The centre stack is the title, plus the retweet row, plus the subtitle row, each row
        // being as tall as its taller child.
        height += max(avatarImageView.usedHeight, max(stackHeight + linkHeight + metaHeight, relatedTopicTagView.usedHeight))

        setMeasuredDimension(maxWidth, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childLeft = paddingLeft
        val childRight = right - left - paddingRight
        val childBottom = bottom - top - paddingBottom
        var childTop = paddingTop

        // Flipped byline header row
        childTop += layoutView(flippedTitleTextView, childTop, childLeft, childRight, Gravity.START)

        // Left avatar column and right tag column
        val contentHeight = max(avatarImageView.usedHeight,
                relatedTopicTagView.usedHeight)
        // The avatar and the tag are centred vertically against each other. For example, with a 60
        // tall avatar and a 30 tall tag, contentHeight is 60 and the tag is placed 15 below
        // childTop.
        layoutView(avatarImageView, childTop + (contentHeight - avatarImageView.usedHeight) / 2,
                childLeft, childRight, Gravity.START)
        layoutView(relatedTopicTagView, childTop + (contentHeight - relatedTopicTagView.usedHeight) / 2,
                childLeft, childRight, Gravity.END)

        // Center title and meta column
        val centerColumnRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val avatarWidth = avatarImageView.usedWidth
        // In RTL the centre column starts at the right edge minus the avatar width, and place is
        // told to lay children out from that side.
        val centerColumnStart = if (centerColumnRtl) childRight - avatarWidth else childLeft + avatarWidth
        titleTextView.place(centerColumnStart, childTop, childBottom, Gravity.TOP, centerColumnRtl)
        childTop += titleTextView.usedHeight

        // Retweet row
        var startX = centerColumnStart
        val retweetRowHeight = max(retweetIconView.usedHeight, retweetAuthorTextView.usedHeight)
        with(retweetIconView) {
            // The value returned by place is added to startX, so the author text begins just past
            // the icon in either direction.
            startX += this.place(startX, childTop + (retweetRowHeight - this.usedHeight) / 2, childBottom, Gravity.TOP, centerColumnRtl)
        }
        retweetAuthorTextView.place(startX, childTop + (retweetRowHeight - retweetAuthorTextView.usedHeight) / 2, childBottom, Gravity.TOP, centerColumnRtl)
        childTop += retweetRowHeight

        // Service icon and meta row; the icon is centered on the first subtitle line
        startX = centerColumnStart
        val serviceIconHeight = serviceIconView.usedHeight
        // Dividing the height by the line count gives one line's height; coerceAtLeast(1) avoids a
        // division by zero before the text has lines. For example, 72 over 3 lines gives 24, so a
        // 16 tall icon is placed 4 below the row top.
        val serviceIconLineHeight = subtitleTextView.usedHeight / subtitleTextView.lineCount.coerceAtLeast(1)
        val subtitleRowHeight = max(serviceIconHeight, serviceIconLineHeight)
        with(serviceIconView) {
            startX += this.place(startX, childTop + (subtitleRowHeight - serviceIconHeight) / 2, childBottom, Gravity.TOP, centerColumnRtl)
        }
        // The subtitle starts at the row top rather than being centred, so its first line lines up
        // with the centred icon.
        subtitleTextView.place(startX, childTop, childBottom, Gravity.TOP, centerColumnRtl)
    }
}
