/*
 * Event emitted when a refreshed token belongs to an eligible user.
 */
package flipboard.fcm

class FcmTokenEvent(private val token: String?) : FcmEvent()
