package flipboard.service.signin

import android.app.Activity
import stubs.signin.SsoProvider

/** Google sign-in, whose services also keep the Smart Lock credentials. */
object GooglePlusSignIn {
    const val SERVICE_ID = "googleplus"

    @JvmStatic
    fun isAvailable(activity: Activity): Boolean = SsoProvider.isAvailable(activity, SERVICE_ID)
}
