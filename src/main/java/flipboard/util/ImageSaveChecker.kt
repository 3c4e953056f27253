package flipboard.util

import flipboard.model.FeedItem

/** Whether an item offers its picture to be saved on the device. */
object ImageSaveChecker {
    /** An item whose picture (its own, else its first) has an address to download. */
    @JvmStatic
    fun canSaveImage(item: FeedItem): Boolean = item.availableImage?.hasValidUrl() == true
}
