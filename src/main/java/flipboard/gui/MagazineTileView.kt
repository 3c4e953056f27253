/*
 * Draws a square tile for a magazine, a board section or a group: a background image with a title,
 * an optional subtitle and small icons. One of the bind methods sets the image, texts and icon
 * visibility, then measure and layout place them. onMeasure measures every child against a square
 * whose side is the available width, measuring the options icon before the title and the title and
 * icons before the subtitle, so each later child is given the space the earlier ones take.
 * onLayout puts the title and subtitle at the top left, stopping at the options icon, and lines up
 * the spacer, type icon and private icon from the bottom right.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.util.ImageManager
import flipboard.gui.section.actions.GroupItem
import flipboard.gui.section.actions.MagazineGridItem
import kotlin.math.max

class MagazineTileView(context: Context) : AdContainerView(context) {
    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
    val titleTextView: TextView by bindView(R.id.magazine_tile_title)
    private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)

    private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
    private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
    /**
     * Spacer at the bottom-right edge; the type and private icons are placed to its left.
     */
    private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
    private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The tile is always square
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val widthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, widthSpec, heightSpec)

        measureChildView(optionsIconView, widthSpec, heightSpec)
        // The options icon's used width is passed as width already taken, so the title is measured
        // narrower and does not run under the icon.
        measureChildWithMargins(titleTextView, widthSpec, optionsIconView.usedWidth, heightSpec, 0)

        measureChildView(iconsSpacerView, widthSpec, heightSpec)
        measureChildView(typeIconView, widthSpec, heightSpec)
        measureChildView(privateIconView, widthSpec, heightSpec)
        // Title height plus the taller of the two small icons; the subtitle is measured with that
        // much height already used.
        val titleStackPush = (titleTextView.usedHeight) + max(typeIconView.usedHeight, privateIconView.usedHeight)
        measureChildWithMargins(subtitleTextView, widthSpec, 0, heightSpec, titleStackPush)

        super.onMeasure(widthSpec, heightSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        layoutFill(backgroundImageView, left, top, right, bottom)

        // Subtracting from right gives the options icon's left edge, which becomes the title's
        // right bound.
        val optionsRight = right - layoutFromRight(optionsIconView, right, top, bottom, Gravity.TOP)
        // The value layoutView returns here is used as the subtitle's offset below the top.
        val titleStackPush = layoutView(titleTextView, top, left, optionsRight, Gravity.START)
        layoutView(subtitleTextView, top + titleStackPush, left, right, Gravity.START)


        // Placed right to left along the bottom: spacer, then type icon left of it, then private
        // icon left of the type icon.
        val iconsLeft = right - layoutFromRight(iconsSpacerView, right, top, bottom, Gravity.BOTTOM)
        val privateLeft = iconsLeft - layoutFromRight(typeIconView, iconsLeft, top, bottom, Gravity.BOTTOM)
        layoutFromRight(privateIconView, privateLeft, top, bottom, Gravity.BOTTOM)
    }

    fun bindGridItem(magazineGridItem: MagazineGridItem, showPrivate: Boolean, showOptions: Boolean, backgroundImageLoadResource: Int) {
        when (magazineGridItem) {
            is MagazineGridItem.MagazineTile -> bindMagazine(magazineGridItem.magazine, showPrivate, showOptions, backgroundImageLoadResource)
            is MagazineGridItem.BoardItem -> bindSection(magazineGridItem.board, showOptions, backgroundImageLoadResource)
        }
    }

    /**
     * Groups show neither the type icon nor the private icon and always have an empty subtitle.
     */
    fun bindGroupItem(groupItem: GroupItem, showOptions: Boolean, backgroundImageLoadResource: Int) {
        val group = groupItem.magazine
        backgroundImageView.clear()
        ImageManager.with(context).placeholder(backgroundImageLoadResource).load(group.image).into(backgroundImageView)
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = group.title

        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    private fun bindSection(section: TocSection, showOptions: Boolean, backgroundImageLoadResource: Int) {
        backgroundImageView.clear()
        // Cover comes from the current user's own copy of the section with the same remoteid; load
        // gets null when there is no such section or it has no cover image.
        val cover = FlipboardManager.instance.currentUser.findSection(section.remoteid)?.coverItem?.availableImage
        ImageManager.with(context).placeholder(backgroundImageLoadResource).load(cover).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = section.title
        privateIconView.visibility = if (section._private) View.VISIBLE else View.GONE
        // The smart icon appears only for sections with a rootTopic.
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else View.GONE
        typeIconView.setImageResource(R.drawable.ic_smart_small)
        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    private fun bindMagazine(magazine: Magazine, showPrivate: Boolean, showOptions: Boolean, backgroundImageLoadResource: Int) {
        backgroundImageView.clear()
        ImageManager.with(context).placeholder(backgroundImageLoadResource).load(magazine.image).into(backgroundImageView)
        // Icons and subtitle are reset first, so only the showPrivate branch below can turn them
        // back on for this tile.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (showPrivate) {
            // The lock icon shows for magazines that are not visible.
            privateIconView.visibility =
                    if (magazine.isMagazineVisible) View.GONE
                    else View.VISIBLE

            // Magazines owned by someone else are shown as group magazines with their author
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.userId) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = magazine.author?.authorDisplayName?.let { authorName ->
                    StringFormatter.format(resources.getString(R.string.toc_magazine_byline), authorName)
                }
            }
        }

        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }
}
