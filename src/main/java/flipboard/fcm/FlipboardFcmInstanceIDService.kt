/*
 * Forwards token refresh callbacks to FcmManager for re-registration or emission.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceIdService

class FlipboardFcmInstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        FcmManager.onTokenRefreshed()
    }
}
