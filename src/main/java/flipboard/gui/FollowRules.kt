package flipboard.gui

import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Following a person is a social follow on the server, so it needs an account. */
fun Section.needsAccountToFollow(): Boolean = isAuthorSection

/**
 * A followed topic or magazine of the user's own list: the follow button keeps the user from
 * unfollowing it when only a couple of sections are left.
 */
fun Section.isUnfollowRestricted(): Boolean = isInUserToc && !isAuthorSection && !isSystemSection

/** The id that names a section in the user's list and in section events. */
val Section.identifier: String?
    get() = remoteId

/** Whether this section is the one [identifier] names. */
fun Section.hasIdentifier(identifier: String?): Boolean = identifier != null && identifier == remoteId

