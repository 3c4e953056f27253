package flipboard.service.signin

import android.app.Activity
import android.content.Intent
import flipboard.util.AccountSignIn
import flipboard.util.AccountSignIn.UserCredentials
import stubs.signin.CredentialStore

/**
 * Saved e-mail and password credentials (Smart Lock): reads the saved one to sign in with, saves
 * the one just used, and deletes one whose password changed.
 */
class CredentialSignIn(private val activity: Activity) {

    interface CredentialListener {
        /** The user chose another way to sign in. */
        fun onSignInMethod(signInMethod: AccountSignIn.SignInMethod)

        fun onCredential(userCredentials: UserCredentials)

        /** No usable credential; [userCredentials] holds what is known (an e-mail hint), if anything. */
        fun onCredentialFailed(userCredentials: UserCredentials?)
    }

    /** @return false when there is no saved credential to offer. */
    fun requestCredential(listener: CredentialListener): Boolean {
        val saved = CredentialStore.request(activity) ?: return false
        val email = saved[0]
        val password = saved[1]
        if (password == null) {
            listener.onCredentialFailed(UserCredentials(email, null, "", saved[2], true, false))
        } else {
            listener.onCredential(UserCredentials(email, null, password, saved[2], true, true))
        }
        return true
    }

    fun saveCredential(activity: Activity, username: String, password: String, requestCode: Int, onDone: () -> Unit) {
        CredentialStore.save(activity, username, password)
        onDone()
    }

    fun deleteCredential(name: String, onDone: (deleted: Boolean) -> Unit) {
        onDone(CredentialStore.delete(activity, name))
    }

    @Suppress("UNUSED_PARAMETER")
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The credentials answer at once; no activity result carries them.
    }
}
