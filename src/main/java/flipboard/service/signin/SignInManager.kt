package flipboard.service.signin

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.util.AccountSignIn
import flipboard.util.FirstLaunchHelper
import stubs.signin.SsoProvider

/**
 * Single sign-on with Google, Facebook, Twitter and Samsung accounts, and the saved credentials.
 * A service's token goes to [listener], which signs in to the app's server with it.
 */
class SignInManager(private val activity: FlipboardActivity, private val isBriefing: Boolean, private val listener: LoginListener) {
    private val credentialSignIn = CredentialSignIn(activity)

    /** Whether sign-in with any of the config's service ids (131 Google; 133, 134 Samsung) is there. */
    fun isEnabled(vararg serviceIds: Int): Boolean = serviceIds.any { id ->
        val service = when (id) {
            131 -> GooglePlusSignIn.SERVICE_ID
            133, 134 -> "samsung"
            else -> null
        }
        service != null && SsoProvider.isAvailable(activity, service)
    }

    val isFacebookEnabled: Boolean
        get() = SsoProvider.isAvailable(activity, "facebook")

    val isTwitterEnabled: Boolean
        get() = SsoProvider.isAvailable(activity, "twitter")

    @Suppress("UNUSED_PARAMETER")
    fun signIn(signInMethod: AccountSignIn.SignInMethod, inFirstLaunch: Boolean, loginMode: Boolean, navFrom: String) {
        FirstLaunchHelper.trackSignInStart(inFirstLaunch, navFrom, signInMethod)
        val serviceId = if (signInMethod == AccountSignIn.SignInMethod.google) GooglePlusSignIn.SERVICE_ID else signInMethod.name
        SsoProvider.signIn(activity, serviceId, object : SsoProvider.Callback {
            override fun onToken(token: String?, secret: String?, username: String?) {
                if (token == null) {
                    listener.onSignInFailed(serviceId, null, "empty_token")
                } else {
                    listener.onSignInWithToken(serviceId, token, secret, username)
                }
            }

            override fun onCancelled() {
                listener.onSignInCancelled(signInMethod)
            }
        })
    }

    /** @return false when no saved credential was offered, so the caller goes on without one. */
    @Suppress("UNUSED_PARAMETER")
    fun requestCredentials(loginMode: Boolean, requestCode: Int, hintRequestCode: Int, credentialListener: CredentialSignIn.CredentialListener): Boolean {
        return GooglePlusSignIn.isAvailable(activity) && credentialSignIn.requestCredential(credentialListener)
    }

    /** Saves the credentials just used to sign in, if any, then runs [onDone]. */
    fun saveCredentials(userCredentials: AccountSignIn.UserCredentials?, requestCode: Int, onDone: () -> Unit) {
        if (userCredentials == null || !GooglePlusSignIn.isAvailable(activity)) {
            onDone()
        } else {
            credentialSignIn.saveCredential(activity, userCredentials.email, userCredentials.password, requestCode, onDone)
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        credentialSignIn.handleActivityResult(requestCode, resultCode, data)
    }
}
