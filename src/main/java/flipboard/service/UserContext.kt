/*
 * Declares a UserHolder subtype that is built directly from a UserSessionManager.
 */
package flipboard.service

class UserContext(user: UserSessionManager) : UserHolder(user)
