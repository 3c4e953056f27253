package flipboard.gui.notifications

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.net.URLEncoder

/**
 * Job 27: two people follow the signed-in user and one shares a flip with her; the unread count shows
 * them, the notifications tab of home's bottom navigation lists the follows under Recent (a pull
 * brings a newer one; a tap opens the follower's profile) and the share under Shared with you, which opens the shared story; after reading the
 * count is zero here and on the server.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTabTest {
    private fun logIn(user: String, password: String): String {
        var result: Pair<Any?, Any?>? = null
        FlipboardManager.instance.login(user, password, true) { _, r, extra -> result = r to extra }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED to null, StandIn.await("log-in of $user") { result }.let { if (it.first == FlipboardManager.LoginResult.SUCCEEDED) it.first to null else it })
        return FlipboardManager.instance.currentUser.userId
    }

    /** Another person (by uid) follows or unfollows [whom] at the server. */
    private fun social(action: String, uid: String, whom: String) =
            URL("${StandIn.baseUrl}/v1/social/$action/$uid?serviceUserid=$whom&service=flipboard").readText().let { assertTrue("$uid $action $whom: $it", it.contains("\"success\":true")) }

    private fun serverUnreadCount(): Int {
        val user = FlipboardManager.instance.currentUser
        user.unreadCount = -1
        user.updateUnreadCount()
        return StandIn.await("the unread count") { user.unreadCount.takeIf { it >= 0 } }
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    private fun rows(view: View): List<String> = when (view) {
        is ListView -> (0 until view.adapter.count).map { (view.adapter.getView(it, null, view) as TextView).text.toString() }
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun tabShowsTheServersNotificationsAndClearsTheUnreadCount() {
        StandIn.connect()
        val rosa = logIn("rosa", "bakebread")
        val tom = logIn("tomvale", "walkfar22")
        val mira = logIn("mira", "readmore1")
        social("follow", rosa, mira)
        social("unfollow", tom, mira)
        social("follow", tom, mira)
        // Rosa flips a page into her magazine, mentioning Mira: the flip is shared with her
        val magazine = FlipboardManager.instance.flapClient2.client.getUserMagazines(rosa).toBlocking().first().magazines.first()
        val mention = URLEncoder.encode("""{"userid":"$mira","type":"user"}""", "UTF-8")
        URL("${StandIn.baseUrl}/v1/social/compose/$rosa?url=https%3A%2F%2Fbakery.example%2Frye&message=Rye+bread+at+home&target=${URLEncoder.encode(magazine.remoteid, "UTF-8")}&link=$mention")
                .readText().let { assertTrue(it, it.contains("\"success\":true")) }
        assertEquals(3, serverUnreadCount())

        // home (LaunchActivity -> HomeCarouselActivity, as the app starts) -> the notifications tab
        val host = StandIn.homeTab(3)
        val tab = host.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).let { it.getChildAt(it.displayedChild) }
        val recent = StandIn.await("the notifications") { rows(tab).takeIf { r -> r.any { it.contains("Tom Vale") } } }
        assertTrue(recent.toString(), recent.any { it.contains("Rosa Mele started following you") } && host.getString(R.string.notifications_empty) !in recent && "" !in recent)
        // a follow opens the follower's profile
        val follows = StandIn.views(tab).filterIsInstance<ListView>().first { l -> rows(l).any { it.contains("Tom Vale") } }
        val at = rows(follows).indexOfFirst { it.contains("Tom Vale started following you") }
        follows.performItemClick(follows.adapter.getView(at, null, follows), at, 0)
        assertEquals("flipboard/user%2F$tom", shadowOf(host).nextStartedActivity.getStringExtra("extra_section_id"))
        // a pull on Recent brings a newer one
        social("unfollow", rosa, mira)
        social("follow", rosa, mira)
        val refresh = find(tab, SwipeRefreshLayout::class.java)!!
        StandIn.pull(refresh)
        StandIn.await("the newer notification") { rows(tab).count { it.contains("Rosa Mele started following you") }.takeIf { it == 2 } }
        val sharedPage = tab.findViewById<ViewGroup>(R.id.swipe_container)
        assertEquals(listOf("Rosa Mele shared \"Rye bread at home\" with you", host.getString(R.string.shared_with_you)), rows(sharedPage))
        assertEquals(1, rows(tab).count { it.contains(" shared ") }) // not under Recent
        val list = sharedPage.findViewById<ListView>(R.id.notifications_list)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals("https://bakery.example/rye", shadowOf(host).nextStartedActivity.dataString)
        assertEquals(0, FlipboardManager.instance.currentUser.unreadCount)
        assertEquals(0, serverUnreadCount())
    }
}
