package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * A row backed by a item.
 */
abstract class FeedItemRow<out T : ValidItem<FeedItem>>(viewType: PackageFeedAdapter.Companion.ViewType, val item: T, shouldExpand: Boolean) : FlaggedPackage(viewType, shouldExpand)
