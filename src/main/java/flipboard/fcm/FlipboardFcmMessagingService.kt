/*
 * Receives push messages and hands their data to FcmManager on the main thread.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer

class FlipboardFcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The messaging callback runs off the main thread, so the work is posted to the main
        // looper, with core initialization first.
        Handler(Looper.getMainLooper()).post {
            CoreInitializer.initialize(this@FlipboardFcmMessagingService)
            FcmManager.handleNotification(this, remoteMessage.data)
        }
    }
}
