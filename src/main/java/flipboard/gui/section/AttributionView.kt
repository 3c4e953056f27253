package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** The line naming who posted or flipped an item, where and when. */
interface AttributionView {
    fun bind(section: Section, item: FeedItem)

    fun setInverted(inverted: Boolean)
}
