package flipboard.gui.follow

/** The followers list under the name the section screen uses. */
typealias FollowersListView = flipboard.gui.followers.FollowersListView
