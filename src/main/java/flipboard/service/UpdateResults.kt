/*
 * Records a discovered revision number and whether a new user id appeared.
 */
package flipboard.service

internal data class UpdateResults(
    var discoveredNewRevision: Int = 0,
    var foundNewUserId: Boolean = false
)
