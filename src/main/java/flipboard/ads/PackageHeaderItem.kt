/*
 * Header row of a package feed: wraps a section cover item under the FEED_HEADER_PACKAGE view
 * type, adding whether its author is followable and whether brackets hide.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class PackageHeaderItem(sectionCoverItem: SectionCoverItem<FeedItem>, private val isFollowable: Boolean, private val hidesBrackets: Boolean) : SectionCoverPackage(PackageFeedAdapter.Companion.ViewType.FEED_HEADER_PACKAGE, sectionCoverItem) {

    fun isFollowable(): Boolean {
        return isFollowable
    }

    fun hidesBrackets(): Boolean {
        return hidesBrackets
    }

}
