package flipboard.service

/**
 * The second UserHolder argument is always null here.
 */
class UserContext(user: UserSessionManager) : UserHolder(user, null)
