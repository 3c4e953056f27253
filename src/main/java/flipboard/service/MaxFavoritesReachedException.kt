package flipboard.service

/**
 * The server refused a favorite because the user has the most favorites allowed.
 */
class MaxFavoritesReachedException : Exception("Maximum number of favorites reached")
