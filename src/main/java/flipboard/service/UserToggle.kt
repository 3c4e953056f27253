/*
 * Pairs a UserSessionManager with an enabled flag, false unless given.
 */
package flipboard.service

class UserToggle @JvmOverloads constructor(user: UserSessionManager, val isEnabled: Boolean = false) : UserHolder(user)
