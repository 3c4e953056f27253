/*
 * Exercises an item's like action and the follow buttons against the server reached through
 * StandIn, plus the counter formatting that needs no server. The like test signs in with
 * AccountSignIn, attaches an ItemActionBar to a hand-built FeedItem, and confirms each click both
 * on the item and in the server's like count. The follow test logs two accounts in through logIn,
 * so the second is current. It opens section screens the way a tapped link does through open and
 * reads follow state from the button's ViewFlipper and from raw server endpoints.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.model.FeedSectionLink
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.testing.Host
import flipboard.testing.StandIn
import flipboard.util.AccountSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Job 12 (like from an item's actions), job 16 (follow) and the counter formatting its rows use. */
@RunWith(RobolectricTestRunner::class)
class ItemActionsTest {

    /**
     * Asks the commentary endpoint about one item id, blocks on the first emission and reads the
     * first result's likeCount.
     */
    private fun serverLikes(oid: String): Int =
            FlipboardManager.instance.flapClient2.api.commentary(listOf(oid), true).toBlocking().first().items[0].likeCount

    @Test
    fun likeAndUnlikeReachTheServer() {
        // the server is named before the app starts, as the sign-in tests do
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        // The listener sets done; await only returns once takeIf sees true, and onSignInError
        // turns a failed sign-in into an AssertionError instead of a timeout.
        var done = false
        FlipboardManager.instance.switchUser(UserSessionManager("0")) // signed out first
        AccountSignIn.signInWithCredentials("tomvale", "walkfar22", null, true, object : AccountSignIn.SignInResultListener {
            override fun onSignInResult(signInMethod: AccountSignIn.SignInMethod, isLoggedIn: Boolean, userCredentials: AccountSignIn.UserCredentials?) {
                done = true
            }

            override fun onSignInError(message: String?) = throw AssertionError(message)
        })
        StandIn.await("sign-in") { done.takeIf { it } }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = ItemActionBar(activity)
        activity.setContentView(bar)
        // Only the ids and service are set; socialId and itemActivityId match the server's item,
        // which is the id that serverLikes queries.
        val item = FeedItem()
        item.socialId = "travel-2"
        item.itemActivityId = "travel-2"
        item.service = "flipboard"
        // The baseline is read first, so likes the item already had do not matter: the count goes
        // to before + 1 after the like and back to before after the unlike.
        val before = serverLikes("travel-2")
        bar.setItem(Section("travel", "topic", "Travel", "flipboard", null, false), item)

        bar.getActionView(ItemActionBar.ACTION_LIKE)!!.performClick()
        // isLiked changes as soon as the click is handled; the server side is checked separately
        // by the await that follows.
        assertTrue(item.isLiked)
        StandIn.await("the like") { (serverLikes("travel-2") == before + 1).takeIf { it } }
        // the next load of the topic shows it liked
        val travel = Section("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false)
        FeedRefresher.refreshSectionWithLimit(travel, true)
        // Takes the item with id travel-2 only from a reload that has finished loading, so its
        // isLiked comes from the server's feed.
        assertTrue(StandIn.await("the topic's items") { travel.items.firstOrNull { !travel.isLoading && it.id == "travel-2" } }.isLiked)

        bar.getActionView(ItemActionBar.ACTION_LIKE)!!.performClick()
        assertFalse(item.isLiked)
        StandIn.await("the unlike") { (serverLikes("travel-2") == before).takeIf { it } }
    }

    @Test
    fun countsAreShortenedAndLabelled() {
        assertEquals("999", MetricFormatter.formatCount(999))
        assertEquals("1K", MetricFormatter.formatCount(1000))
        // 1299 gives 1.2K, so the one decimal is cut off rather than rounded, which would give
        // 1.3K; 12,345 gives 12K with no decimal, and a negative count keeps its sign.
        assertEquals("1.2K", MetricFormatter.formatCount(1299))
        assertEquals("12K", MetricFormatter.formatCount(12_345))
        assertEquals("2M", MetricFormatter.formatCount(2_000_000))
        assertEquals("-1.5K", MetricFormatter.formatCount(-1500))
        val context = RuntimeEnvironment.getApplication()
        // the server's text wins over the raw count; one follower is singular
        assertEquals("3.4K Followers", MetricFormatter.format(context, Metric("follower", "3.4K", 3400)))
        assertEquals("1 Follower", MetricFormatter.format(context, Metric("follower", null, 1)))
        assertEquals("0 Magazines", MetricFormatter.format(context, Metric("magazineCount", null, 0)))
        // An unknown metric type gives the bare count with no label.
        assertEquals("5", MetricFormatter.format(context, Metric("unknown", null, 5)))
    }

    /**
     * The callback's second argument is the login result; await polls until it is non-null, and
     * the current user's id is returned.
     */
    private fun logIn(user: String, password: String): String {
        FlipboardManager.instance.switchUser(UserSessionManager("0")) // a fresh start: the session comes from the server
        var result: Any? = null
        FlipboardManager.instance.login(user, password, true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("log-in of $user") { result })
        return FlipboardManager.instance.currentUser.userId
    }

    /**
     * Depth-first, in child order: returns the first view of the type, including the root itself,
     * or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /** Opens [link]'s section screen as a tapped link does, and waits for its action bar's follow button. */
    private fun open(link: FeedSectionLink): FollowButton {
        // Robolectric records started activities without launching them, so the navigator's intent
        // is taken from the host's shadow and used to build a SectionActivity.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        SectionNavigator.create(link).navigate(host, "layout")
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // Returns the first FollowButton in tree order once it is VISIBLE.
        return StandIn.await("the follow button") { find(screen.window.decorView, FollowButton::class.java)?.takeIf { it.visibility == View.VISIBLE } }
    }

    /**
     * Displayed child 1 of the flipper counts as following; any other index reads as not
     * following.
     */
    private fun FollowButton.following() = findViewById<android.widget.ViewFlipper>(R.id.follow_button_flipper).displayedChild == 1

    /**
     * Taps the following view, runs the main looper so the confirmation can appear, then presses
     * the dialog's positive button.
     */
    private fun FollowButton.unfollow() {
        findViewById<View>(R.id.following_button_internal).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle() // the confirmation is a dialog fragment
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * The raw JSON text of a user's social state; tests only search it for substrings.
     */
    private fun serverState(uid: String) = URL("${StandIn.baseUrl}/v1/social/getState/$uid").readText()

    /**
     * The response body is searched for the follower's quoted user name.
     */
    private fun serverFollowers(uid: String) = URL("${StandIn.baseUrl}/v1/social/followers/$uid?serviceUserid=$uid").readText()

    @Test
    fun followAndUnfollowATopicAndAPerson() {
        StandIn.connect()
        val tom = logIn("tomvale", "walkfar22")
        // Logging in the second account leaves it current, so every follow below is made by it;
        // the first id is only the followed profile's user id.
        val rosa = logIn("rosa", "bakebread")
        val topic = FeedSectionLink().apply { remoteid = "flipboard/topic%2Fdesign"; feedType = "topic"; title = "Design"; service = "flipboard" }
        val person = FeedSectionLink().apply { remoteid = "flipboard/user%2F$tom"; feedType = "profile"; title = "Tom Vale"; service = "flipboard"; userID = tom }

        val topicButton = open(topic)
        assertFalse(topicButton.following())
        // follow_button_internal follows, while following_button_internal is the view shown when
        // already following and starts an unfollow.
        topicButton.findViewById<View>(R.id.follow_button_internal).performClick()
        StandIn.await("the topic followed") { topicButton.following().takeIf { it } }
        StandIn.await("the topic on the server") { serverState(rosa).takeIf { it.contains("topic%2Fdesign") } }
        // a mistake the button checks for: the topic is all she follows, so it may not be dropped
        topicButton.findViewById<View>(R.id.following_button_internal).performClick()
        // The refusal is a toast, and the button stays in its following state.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unfollow_fail_error_title), ShadowToast.getTextOfLatestToast())
        assertTrue(topicButton.following())
        val personButton = open(person)
        personButton.findViewById<View>(R.id.follow_button_internal).performClick()
        StandIn.await("the follow on the server") { serverFollowers(tom).takeIf { it.contains("\"rosa\"") } }

        // the next load (a fresh session from the server) shows both followed; unfollow both
        logIn("rosa", "bakebread")
        val topicAgain = open(topic)
        assertTrue(topicAgain.following())
        topicAgain.unfollow()
        // The unfollow counts once the topic's id is absent from the server state.
        StandIn.await("the topic gone from the server") { serverState(rosa).takeIf { !it.contains("topic%2Fdesign") } }
        val personAgain = open(person)
        assertTrue(personAgain.following())
        personAgain.unfollow()
        StandIn.await("the unfollow on the server") { serverFollowers(tom).takeIf { !it.contains("\"rosa\"") } }
        // After the unfollow the flipper no longer shows child 1.
        assertFalse(personAgain.following())
    }
}
