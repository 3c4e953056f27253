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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL

/**
 * Job 13: an item's comments, opened from its row's menu, are read from the server (newer ones as they arrive), one is
 * picked as reply target (quoted in the sheet), "@" finds its author, a reply is sent (an empty one is not), also in another flip's thread,
 * whose "more" row lists its other comments; the preview opens the story.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    @Test
    fun commentsAreReadAndOneIsPickedToReplyTo() {
        StandIn.connect()
        StandIn.signIn("mira", "readmore1")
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
        assertEquals("Mira Holt", (adapter.rowAt(position) as CommentsAdapter.CommentItem).comment.authorDisplayName)
        // the story's flip into Mira's Small Wonders follows as another thread, its "more" row counting the 3 comments it doesn't list
        val more = StandIn.await("the other flip's more row") { (0 until adapter.itemCount).firstOrNull { (adapter.rowAt(it) as? ThreadOverflowItem)?.overflowCount == 3 } }
        assertTrue(rowOf("She now watches the aquarium at night.")!! < more && adapter.rowAt(more - 3) is GlobalCommentaryItem)

        // tapping the comment makes it the reply target, quoted in the sheet; the thread's reply button targets the thread again
        val replyHelper = CommentsView::class.java.getDeclaredField("commentaryHandler").apply { isAccessible = true }.get(view) as CommentReplyHelper
        shadowOf(Looper.getMainLooper()).idle()
        fun tap(position: Int) = view.commentaryRecyclerView.run { measure(0, 0); layout(0, 0, 1080, 4000); findViewHolderForAdapterPosition(position)!!.itemView.performClick() }
        fun quoted() = (0 until adapter.itemCount).mapNotNull { adapter.rowAt(it) as? QuoteItem }.map { it.quote.text }
        tap(position)
        assertEquals(ReplyMode.REPLY_TO_COMMENT, replyHelper.replyMode)
        assertEquals(listOf("They really do!"), quoted())
        val item = replyHelper.getFeedItem()!!
        tap(adapter.positionOf(item)!!)
        assertEquals(ReplyMode.REPLY_TO_THREAD to listOf<String>(), replyHelper.replyMode to quoted())
        tap(position)
        val miras = replyHelper.getComment()!!.id

        // "@mi" typed in the reply field lists the comment's author; "@zz" lists no one
        val field = StandIn.views(sheet).filterIsInstance<FLMentionEditText>().single()
        assertEquals(screen.getString(R.string.comments_reply_hint), field.hint)
        fun mentions() = StandIn.views(sheet).filterIsInstance<TextView>().filter { it !is FLMentionEditText && it.parent == field.parent.parent }.single().text.toString()
        field.setText("Agreed @mi")
        assertEquals("Mira Holt", mentions())
        field.setText("Agreed @zz")
        assertEquals("", mentions())

        // an empty reply is not sent; a reply to Mira's comment shows in the list and reaches the server
        val send = StandIn.views(sheet).first { it is android.widget.Button && it.text == screen.getString(R.string.comments_send_button) }
        field.setText("  ")
        send.performClick()
        assertFalse(send.isEnabled)
        field.setText("Same here")
        send.performClick()
        StandIn.await("the reply") { rowOf("Same here") }
        val server = URL("${StandIn.baseUrl}/v1/social/activity?oid=science-1").readText()
        assertTrue(server, server.contains("\"text\":\"Same here\",") && server.contains("\"parent\":\"$miras\"") && !server.contains("\"text\":\"\""))
        // a reply to Mira's comment in the other flip's thread shows at once, its quote gone; that thread's "more" row gives way to its other comments
        tap(rowOf("She now watches the aquarium at night.")!!); field.setText("Me too"); send.performClick()
        StandIn.await("the reply in the other thread") { rowOf("Me too")?.takeIf { quoted().isEmpty() } }
        tap((0 until adapter.itemCount).first { adapter.rowAt(it) is ThreadOverflowItem })
        StandIn.await("the thread's other comments") { rowOf("Read the full study this morning.")?.takeIf { (0 until adapter.itemCount).none { adapter.rowAt(it) is ThreadOverflowItem } } }

        // a tap on the item's preview opens the story
        view.preview.performClick()
        assertEquals(item.sourceURL, shadowOf(screen).nextStartedActivity.dataString)

        // a newer comment shows once the item's activity is fetched again (as a section's sync does, on wifi)
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        FlipboardManager.instance.flapClient2.api.comment("science-1", "Mine too.", null, null).toBlocking().first()
        FlipboardManager.instance.activityFetcher2.fetchActivity(ActivityCache.buildActivityMap(listOf(item), false))
        StandIn.await("the newer comment") { rowOf("Mine too.") }
    }
}
