package flipboard.io

import flipboard.model.FeedSection

/**
 * The carousel favorites as cached in UserDataCache, with the server's version of the list.
 */
class FavoritesWithVersion(val value: List<FeedSection>?, val version: Int)
