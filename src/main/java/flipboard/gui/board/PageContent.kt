package flipboard.gui.board

import android.os.Bundle
import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * The content of one page of a section pager (a section's feed page): created and destroyed with
 * the page, told when it is flipped to or away from, and able to scroll back to its top.
 */
interface PageContent {
    val groups: List<Group>?
    val items: List<FeedItem>
    val arguments: Bundle?
    fun onCreate(savedInstanceState: Bundle?)
    fun onDestroy()
    fun onFlipChanged(isFlipped: Boolean, isSupportingPage: Boolean)
    fun scrollToTop()
    fun isAtTop(): Boolean
}
