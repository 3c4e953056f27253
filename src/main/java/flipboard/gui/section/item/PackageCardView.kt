/*
 * Renders a package link card on a black, evenly padded background, stacking an optional tile
 * image, a top-left bracket, the title, an author row with optional avatar and byline, an optional
 * subtitle and a bottom-right bracket. All three constructors inflate the same layout and look up
 * the same child ids, so a layout change has to be mirrored in each. setItem fills the children
 * from a FeedItem, and tapping a byline link opens that section. onMeasure decides what fits in a
 * fixed priority: the brackets, title and author row always count, then the image if it fits, then
 * up to three subtitle lines in whatever height remains; onLayout stacks the children in the same
 * order with the image on top.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.AdContainerView
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager

class PackageCardView : AdContainerView {

    private val imageContainer: View
    private val image: FLMediaView
    private val topLeftBracket: View
    private val title: TextView
    private val authorRow: View
    private val avatar: FLMediaView
    private val author: TextView
    private val subtitle: TextView
    private val bottomRightBracket: View

    private var item: FeedItem? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.package_link_card, this)
        val c = getContext()
        setBackgroundColor(ObservableHelper.getColor(c, R.color.true_black))
        val p = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(p, p, p, p)
        imageContainer = findViewById(R.id.package_link_card_image_container)
        image = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        title = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatar = findViewById(R.id.package_link_card_avatar)
        author = findViewById(R.id.package_link_card_author)
        subtitle = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.package_link_card, this)
        val c = getContext()
        setBackgroundColor(ObservableHelper.getColor(c, R.color.true_black))
        val p = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(p, p, p, p)
        imageContainer = findViewById(R.id.package_link_card_image_container)
        image = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        title = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatar = findViewById(R.id.package_link_card_avatar)
        author = findViewById(R.id.package_link_card_author)
        subtitle = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }

    constructor(context: Context, attrs: AttributeSet?, defAttr: Int) : super(context, attrs, defAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.package_link_card, this)
        val c = getContext()
        setBackgroundColor(ObservableHelper.getColor(c, R.color.true_black))
        val p = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(p, p, p, p)
        imageContainer = findViewById(R.id.package_link_card_image_container)
        image = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        title = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatar = findViewById(R.id.package_link_card_avatar)
        author = findViewById(R.id.package_link_card_author)
        subtitle = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }

    fun setItem(feedItem: FeedItem?) {
        // A null feedItem changes nothing, so the card keeps showing whatever it was last given.
        feedItem?.let { item ->
            this.item = item
            val tileImage = item.section?.tileImage
            // setItem is the only place that makes the image container visible again after
            // onMeasure has hidden it for lack of room.
            if (tileImage == null) {
                imageContainer.visibility = View.GONE
            } else {
                imageContainer.visibility = View.VISIBLE
                ImageManager.with(context).load(tileImage).into(image)
            }
            title.text = item.title
            val authorImage = item.authorImage
            if (authorImage == null) {
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                ImageManager.with(context)
                        .centerInside()
                        .placeholder(R.drawable.avatar_default)
                        .load(authorImage).into(avatar)
            }
            // The byline is built in white with the medium typeface, and each section link inside
            // it opens through openSectionLink.
            val author = FeedTextFormatter
                    .buildAuthorByline(item,
                            context,
                            ObservableHelper.getColor(context, R.color.white),
                            FlipboardManager.instance.mediumTypeface
                    ) { link: ValidSectionLink ->
                        openSectionLink(link)
                    }
            ObservableHelper.setTextOrHide(this.author, author)
            ObservableHelper.setTextOrHide(this.subtitle, item.description)
        }
    }

    private fun openSectionLink(validSectionLink: ValidSectionLink) {
        // Opens the linked section, passing "layout" as the navigation source.
        SectionNavigator.from(validSectionLink).open(context, "layout")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var contentHeight = 0

        measureChildView(topLeftBracket, widthMeasureSpec, heightMeasureSpec)
        contentHeight += topLeftBracket.usedHeight

        measureChildView(title, widthMeasureSpec, heightMeasureSpec)
        contentHeight += title.usedHeight

        measureChildView(authorRow, widthMeasureSpec, heightMeasureSpec)
        contentHeight += authorRow.usedHeight

        measureChildView(bottomRightBracket, widthMeasureSpec, heightMeasureSpec)
        contentHeight += bottomRightBracket.usedHeight

        // Worked example: a 600 px height spec with 16 px top and bottom padding leaves 568 px; if
        // the brackets, title and author row take 200 px, 368 px remain for the image and
        // subtitle.
        val spaceForMeasurement = View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        measureChildView(imageContainer, widthMeasureSpec, heightMeasureSpec)
        val imageHeight = imageContainer.usedHeight
        // hide the image if it doesn't fit in the remaining space
        if (imageHeight > spaceForMeasurement - contentHeight) {
            imageContainer.visibility = View.GONE
        } else {
            contentHeight += imageHeight
        }

        // max out at 3 lines
        val possibleLines = (spaceForMeasurement - contentHeight) / subtitle.lineHeight
        if (possibleLines < 1) {
            subtitle.visibility = View.GONE
        } else {
            // Leftover room larger than three lines, such as 368 / 20 = 18, is still capped at 3.
            subtitle.maxLines = Math.min(possibleLines, 3)
            // Passing contentHeight as the height used measures the subtitle against only the
            // space left below the other rows; this call casts the child's layout params to
            // MarginLayoutParams.
            measureChildWithMargins(subtitle, widthMeasureSpec, 0, heightMeasureSpec, contentHeight)
            contentHeight += subtitle.usedHeight
        }

        // The measured height ignores the spec mode and is exactly the summed content plus
        // padding.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                paddingTop + contentHeight + paddingBottom
        )
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        // Holds the x coordinate of the right content edge, not the padding width, and shadows the
        // property of the same name.
        val paddingRight = right - left - paddingRight

        var y = paddingTop
        // The image is placed first, at the top, even though onMeasure sized it after the fixed
        // rows; the vertical order here must match the rows counted there.
        y += layoutView(imageContainer, y, paddingLeft, paddingRight, 1)
        y += layoutView(topLeftBracket, y, paddingLeft, paddingRight, android.view.Gravity.LEFT)
        y += layoutView(title, y, paddingLeft, paddingRight, android.view.Gravity.LEFT)
        y += layoutView(authorRow, y, paddingLeft, paddingRight, android.view.Gravity.LEFT)
        y += layoutView(subtitle, y, paddingLeft, paddingRight, android.view.Gravity.LEFT)
        // The closing bracket is right-aligned and needs no running top afterwards.
        layoutView(bottomRightBracket, y, paddingLeft, paddingRight, android.view.Gravity.RIGHT)
    }

}
