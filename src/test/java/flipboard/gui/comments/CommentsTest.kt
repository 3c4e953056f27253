package flipboard.gui.comments

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.service.ActivityCache
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 13: an item's comments, opened from its row's menu, are read from the server (newer ones as they arrive), one is picked as reply target, "@" finds its author. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    @Test
    fun commentsAreReadAndOneIsPickedToReplyTo() {
        StandIn.connect()
        StandIn.signIn("rosa", "bakebread")
        val posted = FlipboardManager.instance.flapClient2.api.comment("science-1", "They really do!", null, null).toBlocking().first()
        assertTrue(posted.success)

        // from the launcher, the item's row on its section's page (explore's Science): its menu opens the comments
        val screen = StandIn.fromExplore("rosa", "bakebread", "Science")
        val row = StandIn.row(screen, "Octopuses dream in colour, study suggests")
        row.findViewById<View>(R.id.package_item_post_overflow).performClick()
        StandIn.clickRow(screen.getString(R.string.comments_header))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val view = StandIn.views(sheet).filterIsInstance<CommentsView>().single()
        val adapter = view.commentaryRecyclerView.adapter as CommentsAdapter
        fun rowOf(text: String) = (0 until adapter.itemCount).firstOrNull { (adapter.rowAt(it) as? CommentsAdapter.CommentItem)?.comment?.text == text }
        val position = StandIn.await("the comment row") { rowOf("They really do!") }
        assertEquals("Rosa Mele", (adapter.rowAt(position) as CommentsAdapter.CommentItem).comment.authorDisplayName)

        // tapping the comment makes it the reply target; the thread's reply button targets the thread again
        val replyHelper = CommentsView::class.java.getDeclaredField("commentaryHandler").apply { isAccessible = true }.get(view) as CommentReplyHelper
        shadowOf(Looper.getMainLooper()).idle()
        view.commentaryRecyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        assertEquals(ReplyMode.REPLY_TO_COMMENT, replyHelper.replyMode)
        assertEquals("They really do!", replyHelper.getComment()?.text)
        val item = replyHelper.getFeedItem()!!
        view.commentaryRecyclerView.findViewHolderForAdapterPosition(adapter.positionOf(item)!!)!!.itemView.performClick()
        assertEquals(ReplyMode.REPLY_TO_THREAD, replyHelper.replyMode)

        // "@ro" typed in the reply field lists the comment's author; "@zz" lists no one
        val field = StandIn.views(sheet).filterIsInstance<FLMentionEditText>().single()
        fun mentions() = StandIn.views(sheet).filterIsInstance<TextView>().filter { it !is FLMentionEditText && it.parent == field.parent }.single().text.toString()
        field.setText("Agreed @ro")
        assertEquals("Rosa Mele", mentions())
        field.setText("Agreed @zz")
        assertEquals("", mentions())

        // a newer comment shows once the item's activity is fetched again (as a section's sync does, on wifi)
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        FlipboardManager.instance.flapClient2.api.comment("science-1", "Mine too.", null, null).toBlocking().first()
        FlipboardManager.instance.activityFetcher2.fetchActivity(ActivityCache.buildActivityMap(listOf(item), false))
        StandIn.await("the newer comment") { rowOf("Mine too.") }
    }
}
