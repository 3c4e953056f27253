/*
 * Event carrying an incoming push payload for an eligible user.
 */
package flipboard.fcm

import android.content.Context

class NotificationEvent(private val context: Context, private val data: Map<String, String>) : FcmEvent()
