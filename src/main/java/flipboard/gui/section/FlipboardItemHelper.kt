package flipboard.gui.section

import flipboard.model.FeedItem

object FlipboardItemHelper {

    /**
     * Readies a storyboard ad before it is shown: each of its pages takes the ad, its holder and
     * its click values, where the page has none of its own, so a tap on any page is tracked as a
     * tap on the ad.
     */
    @JvmStatic
    fun prepareStoryBoard(item: FeedItem) {
        item.items?.forEach { page ->
            if (page.flintAd == null) page.flintAd = item.flintAd
            if (page.adHolder == null) page.adHolder = item.adHolder
            if (page.clickValue == null) page.clickValue = item.clickValue
            if (page.clickTrackingUrls == null) page.clickTrackingUrls = item.clickTrackingUrls
        }
    }
}
