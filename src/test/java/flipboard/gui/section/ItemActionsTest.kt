package flipboard.gui.section

import android.app.Activity
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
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

/** Job 12 (like from an item's actions) and the counter formatting its rows use. */
@RunWith(RobolectricTestRunner::class)
class ItemActionsTest {

    private fun serverLikes(oid: String): Int =
            FlipboardManager.instance.flapClient2.api.commentary(listOf(oid), true).toBlocking().first().items[0].likeCount

    @Test
    fun likeAndUnlikeReachTheServer() {
        // the server is named before the app starts, as the sign-in tests do
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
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
        val item = FeedItem()
        item.socialId = "travel-2"
        item.itemActivityId = "travel-2"
        item.service = "flipboard"
        val before = serverLikes("travel-2")
        bar.setItem(Section("travel", "topic", "Travel", "flipboard", null, false), item)

        bar.getActionView(ItemActionBar.ACTION_LIKE)!!.performClick()
        assertTrue(item.isLiked)
        StandIn.await("the like") { (serverLikes("travel-2") == before + 1).takeIf { it } }

        bar.getActionView(ItemActionBar.ACTION_LIKE)!!.performClick()
        assertFalse(item.isLiked)
        StandIn.await("the unlike") { (serverLikes("travel-2") == before).takeIf { it } }
    }

    @Test
    fun countsAreShortenedAndLabelled() {
        assertEquals("999", MetricFormatter.formatCount(999))
        assertEquals("1K", MetricFormatter.formatCount(1000))
        assertEquals("1.2K", MetricFormatter.formatCount(1299))
        assertEquals("12K", MetricFormatter.formatCount(12_345))
        assertEquals("2M", MetricFormatter.formatCount(2_000_000))
        assertEquals("-1.5K", MetricFormatter.formatCount(-1500))
        val context = RuntimeEnvironment.getApplication()
        // the server's text wins over the raw count; one follower is singular
        assertEquals("3.4K Followers", MetricFormatter.format(context, Metric("follower", "3.4K", 3400)))
        assertEquals("1 Follower", MetricFormatter.format(context, Metric("follower", null, 1)))
        assertEquals("0 Magazines", MetricFormatter.format(context, Metric("magazineCount", null, 0)))
        assertEquals("5", MetricFormatter.format(context, Metric("unknown", null, 5)))
    }
}
