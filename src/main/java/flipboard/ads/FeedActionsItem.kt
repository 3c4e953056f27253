package flipboard.ads

/**
 * Dummy item that's just used to represent the share/flip buttons in the package adapter.
 */
internal class FeedActionsItem : PackageItemBase(PackageFeedAdapter.Companion.ViewType.FEED_ACTIONS, true, null)
