package flipboard.service.signin

import flipboard.util.AccountSignIn

/** Told how a single sign-on attempt with a service ended. */
interface LoginListener {
    fun onSignInWithToken(serviceId: String, token: String, secret: String?, username: String?)

    fun onSignInFailed(serviceId: String, errorMessage: String?, errorType: String?)

    fun onSignInCancelled(signInMethod: AccountSignIn.SignInMethod)
}
