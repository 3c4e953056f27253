package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.PackageCardView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.VideoStoryboardItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Makes the view of one item of a group: a video page for a video where video pages are wanted, a
 * section card for a section, and a story card for anything else.
 */
object ItemViewFactory {

    /** What the views are made for; a storyboard shares one set between its pages. */
    class ViewFlags {
        internal var video = false

        fun setVideo(video: Boolean) {
            this.video = video
        }
    }

    /**
     * The view of [item], not yet bound. A tap on it goes to [onClickListener] unless it is a
     * preview; [parentItem], [isTablet], [inCarousel], [isFullPage] and [usageTracker] make no
     * difference to the views made here.
     */
    @JvmStatic
    fun createItemView(inflater: LayoutInflater, parent: ViewGroup, section: Section, parentItem: FeedItem?, item: FeedItem,
                       isTablet: Boolean, flags: ViewFlags, inCarousel: Boolean, isFullPage: Boolean, onClickListener: View.OnClickListener,
                       isPreview: Boolean, usageTracker: SectionViewUsageTracker?): FeedItemView {
        val itemView = when {
            flags.video && item.isVideo -> VideoStoryboardItem(inflater.context)
            item.isSection -> inflater.inflate(R.layout.section_link_item, parent, false) as SectionLinkItemView
            else -> StoryCard(PackageCardView(inflater.context))
        }
        if (!isPreview) {
            itemView.view.setOnClickListener(onClickListener)
        }
        return itemView
    }

    /** A story's card; its author line (click id 0) is where the story's source opens. */
    private class StoryCard(private val card: PackageCardView) : FeedItemView {
        private var item: FeedItem? = null

        override fun getView(): View = card

        override fun getItem(): FeedItem? = item

        override fun bind(section: Section, item: FeedItem) {
            this.item = item
            card.setItem(item)
        }

        override fun setClickListener(id: Int, listener: View.OnClickListener) {
            card.findViewById<View>(R.id.package_link_card_author).setOnClickListener(listener)
        }

        /** In a storyboard, the card's text starts below the header laid over it. */
        override fun setContentTopPadding(topPadding: Int): Boolean {
            card.setPadding(card.paddingLeft, card.paddingBottom + topPadding, card.paddingRight, card.paddingBottom)
            return true
        }
    }
}
