/*
 * Sealed base that gives every subtype a UserSessionManager reference.
 */
package flipboard.service

sealed class UserHolder(val user: UserSessionManager)
