/*
 * Displays a feed item that links to another section as a card with a tile image, title, optional
 * author byline and section description, a follow button for the linked section and an item action
 * bar. bind is the entry point: it stores the item that getItem returns, so getItem before bind
 * throws on the uninitialized lateinit field. The follow button is given a section that the user
 * looks up or creates from the item's detail link, carrying the item's ad metrics when an ad is
 * attached. The content container's top padding is set either directly by the host or from
 * full-bleed mode and the overlay action bar.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.util.ImageManager

class SectionLinkItemView : FrameLayout, FeedItemView {
    private val image by bindView<FLMediaView>(R.id.section_link_image)
    private val name by bindView<FLTextView>(R.id.section_link_name)
    private val author by bindView<FLTextView>(R.id.section_link_author)
    private val description by bindView<FLTextView>(R.id.section_link_description)
    private val followButton by bindView<FollowButton>(R.id.follow_button)
    private val itemActionBar by bindView<ItemActionBar>(R.id.item_action_bar)
    private val contentContainer by bindView<ViewGroup>(R.id.section_link_content)
    /**
     * Assigned only in bind; reading it earlier throws.
     */
    private lateinit var item: FeedItem

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Tags follow actions from this view with "section_item"; it is set once the inflated
        // children can be bound.
        followButton.from = "section_item"
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item

        ImageManager.with(context)
                .load(item.section?.tileImage)
                .into(image)

        name.text = item.title

        if (item.authorDisplayName != null) {
            // Fills the magazine byline resource with the author's display name; without one the
            // author row is hidden.
            author.text = StringFormatter.format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }

        val detailSectionLink = item.getDetailSectionLink()

        // The description shown is the linked section's own, not the feed item's.
        val sectionDescription = item.section?.description

        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.setFollowingGravity(true)
        followButton.setInverted(true)
        val sectionByLink = FlipboardManager.instance.user.getOrCreateSection(detailSectionLink)
        val ad = item.flintAd
        // The ad's metric values are attached to the section before it is handed to the follow
        // button, and the same ad, or null, is then set on the button.
        ad?.let { sectionByLink.adMetricValues = it.metricValues }
        followButton.setSection(sectionByLink)
        followButton.ad = ad

        itemActionBar.setItem(section, item)
        // The action bar is bound first and then switched to the inverted style to match the
        // follow button.
        itemActionBar.setInverted(true)
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View {
        return this
    }

    override fun findActionView(id: Int): View? {
        // Action ids are looked up in the action bar; ids it does not back yield null and
        // setActionClickListener ignores them.
        return itemActionBar.getActionView(id)
    }

    override fun setActionClickListener(id: Int, onClickListener: View.OnClickListener) { findActionView(id)?.setOnClickListener(onClickListener) }

    /**
     * Returning true reports the padding as applied; it zeroes the other three sides, and
     * setIsFullBleed writes the same padding, so whichever runs last wins.
     */
    override fun setContentTopPadding(topPadding: Int): Boolean {
        contentContainer.setPadding(0, topPadding, 0, 0)
        return true
    }

    override fun isFullBleedCapable() = true

    fun setIsFullBleed(isFullBleed: Boolean) {
        // In full-bleed mode with an overlay action bar the content is pushed down by
        // action_bar_height; in every other case the top inset is 0.
        val topInset = if (isFullBleed && FlipboardManager.instance.hasOverlayActionBar()) resources.getDimensionPixelSize(R.dimen.action_bar_height) else 0
        contentContainer.setPadding(0, topInset, 0, 0)
    }
}
