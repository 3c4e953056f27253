package flipboard.gui.comments

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.LayoutInflater
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.FeedItem
import flipboard.service.ActivityCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.testing.StandIn
import flipboard.util.AccountSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 13: an item's comments are read from the server (newer ones as they arrive), one is picked as reply target, "@" finds its author. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    private fun signIn(user: String, password: String) {
        var done = false
        FlipboardManager.instance.switchUser(UserSessionManager("0")) // signed out first
        AccountSignIn.signInWithCredentials(user, password, null, true, object : AccountSignIn.SignInResultListener {
            override fun onSignInResult(signInMethod: AccountSignIn.SignInMethod, isLoggedIn: Boolean, userCredentials: AccountSignIn.UserCredentials?) {
                done = true
            }

            override fun onSignInError(message: String?) = throw AssertionError(message)
        })
        StandIn.await("sign-in") { done.takeIf { it } }
    }

    @Test
    fun commentsAreReadAndOneIsPickedToReplyTo() {
        // the server is named before the app starts, as the sign-in tests do
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        signIn("rosa", "bakebread")
        val posted = FlipboardManager.instance.flapClient2.api.comment("science-1", "They really do!", null, null).toBlocking().first()
        assertTrue(posted.success)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = LayoutInflater.from(activity).inflate(R.layout.comments_view, null) as CommentsView
        activity.setContentView(view)
        val item = FeedItem()
        item.itemActivityId = "science-1"
        item.service = "flipboard"
        item.title = "Octopuses dream in colour, study suggests"
        val replyHelper = CommentReplyHelper(FLMentionEditText(activity))
        view.bind(Section("science", "topic", "Science", "flipboard", null, false), item, null, replyHelper, true)

        val adapter = view.commentaryRecyclerView.adapter as CommentsAdapter
        val position = StandIn.await("the comment row") {
            (0 until adapter.itemCount).firstOrNull { (adapter.rowAt(it) as? CommentsAdapter.CommentItem)?.comment?.text == "They really do!" }
        }
        assertEquals("Rosa Mele", (adapter.rowAt(position) as CommentsAdapter.CommentItem).comment.authorDisplayName)

        // tapping the comment makes it the reply target; the thread's reply button targets the thread again
        shadowOf(Looper.getMainLooper()).idle()
        view.commentaryRecyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        assertEquals(ReplyMode.REPLY_TO_COMMENT, replyHelper.replyMode)
        assertEquals("They really do!", replyHelper.getComment()?.text)
        val replyRow = adapter.positionOf(item)!!
        view.commentaryRecyclerView.findViewHolderForAdapterPosition(replyRow)!!.itemView.performClick()
        assertEquals(ReplyMode.REPLY_TO_THREAD, replyHelper.replyMode)

        // "@ro" finds the comment's author, labelled as a reply; "@zz" finds no one
        val found = replyHelper.searchComments(activity, "@ro").toList().toBlocking().single()
        assertEquals(listOf("Rosa Mele"), found.map { it.title })
        assertEquals(activity.getString(R.string.reply_button), found[0].description)
        assertTrue(replyHelper.searchComments(activity, "@zz").toList().toBlocking().single().isEmpty())

        // a newer comment shows once the item's activity is fetched again (as a section's sync does, on wifi)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        FlipboardManager.instance.flapClient2.api.comment("science-1", "Mine too.", null, null).toBlocking().first()
        FlipboardManager.instance.activityFetcher2.fetchActivity(ActivityCache.buildActivityMap(listOf(item), false))
        StandIn.await("the newer comment") { (0 until adapter.itemCount).firstOrNull { (adapter.rowAt(it) as? CommentsAdapter.CommentItem)?.comment?.text == "Mine too." } }
    }
}
