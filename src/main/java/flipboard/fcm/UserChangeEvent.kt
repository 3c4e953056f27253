/*
 * Event carrying the new user, the previous user and the token.
 */
package flipboard.fcm

import flipboard.service.UserSessionManager

class UserChangeEvent(private val current: UserSessionManager, private val previous: UserSessionManager?, private val token: String?) : FcmEvent()
