/*
 * Holds one batch of feed items with its dirty and cached flags.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class FeedItemBatch(
    val resultItems: List<FeedItem>,
    var isDirty: Boolean,
    var isCached: Boolean = false
)
