package flipboard.ads

/*
 * The names SectionPage gives the package feed's rows and its ad listener, pointed at the rows
 * themselves.
 */

/** Any row of the package feed. */
typealias FeedRow = PackageItemBase

/** A row that shows one feed item. */
typealias PackageContentRow = FeedItemRow<*>

typealias PackageIntroRow = PackageIntroItem

/** The share and flip buttons at the end of the package. */
internal typealias PackageActionsRow = FeedActionsItem

/** The ad listener that tracks impressions, viewability and clicks. */
typealias AdActionHandler = AdViewTracker
