package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.testing.Host
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

/**
 * Job 27: two people follow the signed-in user; the unread count shows them, the notifications tab (built as
 * the bottom navigation builds it) lists both from the server, and after reading the count is
 * zero here and on the server.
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
        assertEquals(2, serverUnreadCount())

        val host = Robolectric.buildActivity(Host::class.java).setup().visible().get()
        val tab = NotificationsView(host, true, false)
        host.setContentView(tab.view)
        tab.enterFrom("bottom_nav")
        val recent = StandIn.await("the notifications") { rows(tab.view).takeIf { r -> r.any { it.contains("Tom Vale") } } }
        assertTrue(recent.toString(), recent.any { it.contains("Rosa Mele started following you") })
        assertEquals(0, FlipboardManager.instance.currentUser.unreadCount)
        assertEquals(0, serverUnreadCount())
    }
}
