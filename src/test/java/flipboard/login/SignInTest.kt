/*
 * Drives e-mail sign-up, password log-in, the username availability check, single sign-on and a
 * relogin after a refused like against the server at StandIn.baseUrl. One shared listener stores
 * success in signedIn or the message in error. Each test starts an asynchronous call, polls with
 * waitFor until one of those fields changes, then asserts on FlipboardManager's current user. The
 * preference has to be written before StandIn.startApp runs.
 */
package flipboard.login

import android.app.Activity
import android.os.Looper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.gui.UsernameEditText
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import flipboard.service.UserSessionManager
import flipboard.service.signin.LoginListener
import flipboard.service.signin.SignInManager
import flipboard.util.AccountSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 4 and 5: e-mail sign-up and log-in with the username check, single sign-on and relogin. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Stays null until onSignInError runs, and a null message is stored as an empty string, so the
     * condition `error != null` in waitFor still ends the wait on any failure.
     */
    private var error: String? = null
    private var signedIn = false
    private val listener = object : AccountSignIn.SignInResultListener {
        override fun onSignInResult(signInMethod: AccountSignIn.SignInMethod, isLoggedIn: Boolean, userCredentials: AccountSignIn.UserCredentials?) {
            // Set even when isLoggedIn is false, so the tests assert currentUser.isLoggedIn on
            // their own.
            signedIn = true
        }

        override fun onSignInError(message: String?) {
            error = message ?: ""
        }
    }

    @Before
    fun startServer() {
        // the server is named before the app starts, as FavoritesManagerTest does
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
    }

    /**
     * Polls up to 100 times, sleeping 50 ms each time, so about 5 s at most. It returns quietly on
     * timeout, which leaves the next assertion to fail with error in its message.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            // Callbacks the app posts to the main looper run only when the test idles it, so
            // done() would never become true without this call.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun signUpWithEmailLogsTheNewUserIn() {
        // An address with no account yet; success must leave currentUser logged in, not just fire
        // the listener.
        AccountSignIn.signInWithPassword("newreader@example.com", "longread7", null, null, listener)
        waitFor { signedIn || error != null }
        assertTrue("error: $error", signedIn)
        assertTrue("error: $error", FlipboardManager.instance.currentUser.isLoggedIn)
        // Kept to show that the later log-in reaches the account this sign-up created.
        val uid = FlipboardManager.instance.currentUser.userId

        // signed out (a session without an account), then back in with the new account
        FlipboardManager.instance.switchUser(UserSessionManager("0"))
        // Without this reset, signedIn is still true from the sign-up and the next waitFor would
        // return at once.
        signedIn = false
        AccountSignIn.signInWithCredentials("newreader@example.com", "longread7", null, true, listener)
        waitFor { signedIn || error != null }
        assertTrue("error: $error", FlipboardManager.instance.currentUser.isLoggedIn)
        assertEquals(uid, FlipboardManager.instance.currentUser.userId)
    }

    @Test
    fun wrongPasswordIsRefusedWithTheAppsMessage() {
        // The expected error is the app's own generic_unauthorized_err_msg string, so whatever
        // text the server sends must be replaced by it.
        AccountSignIn.signInWithCredentials("mira", "notmypass", null, true, listener)
        waitFor { signedIn || error != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_unauthorized_err_msg), error)
    }

    @Test
    fun takenUsernameIsShownAsTaken() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val field = UsernameEditText(activity)
        field.setText("tomvale")
        // setText starts the availability check, and the helper text changes only when the answer
        // arrives, so the test waits for the exact reason string.
        waitFor { field.helperText == activity.getString(R.string.fl_account_reason_taken) }
        assertEquals(activity.getString(R.string.fl_account_reason_taken), field.helperText)
        assertTrue(!field.isValid())
    }

    @Test
    fun singleSignOnReachesALoggedInUser() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // SignInManager obtains the facebook token. The listener turns it into an account sign-in
        // through signInWithSsoToken, which reports to the shared listener. Failure and cancel
        // both set error so the wait ends.
        SignInManager(activity, false, object : LoginListener {
            override fun onSignInWithToken(serviceId: String, token: String, secret: String?, username: String?) {
                AccountSignIn.signInWithSsoToken(serviceId, token, secret, username, false, listener)
            }

            override fun onSignInFailed(serviceId: String, errorMessage: String?, errorType: String?) {
                error = errorMessage ?: ""
            }

            override fun onSignInCancelled(signInMethod: AccountSignIn.SignInMethod) {
                error = "cancelled"
            }
        }).signIn(AccountSignIn.SignInMethod.facebook, true, false, "test")
        waitFor { signedIn || error != null }
        assertTrue("error: $error", FlipboardManager.instance.currentUser.isLoggedIn)
    }

    @Test
    fun aLikeRefusedForAnExpiredSignInGoesThroughReloginAndThenLands() {
        // rosa's session is refused on the first like, which makes the feed start the relogin
        // screen.
        StandIn.signIn("rosa", "bakebread")
        val (feed, row) = StandIn.packageRow("flipboard/topic%2Ftravel", "Ferry queue at sunrise")
        // Opens the row's overflow menu and clicks its like entry, the same path a user takes.
        fun like() {
            row.findViewById<View>(R.id.package_item_post_overflow).performClick()
            StandIn.clickRow(feed.getString(R.string.like_button))
        }
        like()
        // Builds the activity the feed started, using that intent, so it runs with the extras the
        // app put in it.
        val relogin = Robolectric.buildActivity(ServiceLoginActivity::class.java, StandIn.await("the relogin screen") { shadowOf(feed).nextStartedActivity }).setup().get()
        assertEquals("twitter", relogin.intent.getStringExtra("service"))
        // The relogin screen finishes itself once it signs back in, and must leave RESULT_OK.
        waitFor { relogin.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(relogin).resultCode)
        like()
        // takeIf returns null until travel-5 shows one like, so await keeps polling the server
        // until the second like lands.
        StandIn.await("the like") { FlipboardManager.instance.flapClient2.api.commentary(listOf("travel-5"), true).toBlocking().first().items[0].likeCount.takeIf { it == 1 } }
    }
}
