/*
 * Runs a RetryRunnable on a CommentaryCallback that holds one pending item. It checks that the
 * retry asks the server for that item's activity id and fills in its commentary. The observer flag
 * tells await when the asynchronous answer has reached the item.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A commentary retry asks the server again for the pending items' activity ids and fills the items. */
@RunWith(RobolectricTestRunner::class)
class CommentaryRetryTest {

    @Test
    fun retrySendsTheActivityIdsOfThePendingItems() {
        // The preference must be committed before startApp so the retry goes to this server.
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        val item = FeedItem()
        item.itemActivityId = "food-3"
        var changed = false
        item.addObserver { changed = true }
        // The map links each activity id to its item, and the list holds the items still waiting
        // for commentary.
        val callback = CommentaryCallback(FlipboardManager.instance, hashMapOf("food-3" to item), null, arrayListOf(item))

        RetryRunnable(callback).run()

        StandIn.await("the retried commentary") { changed.takeIf { it } }
        assertEquals("food-3", item.commentary.id)
        // The answer for food-3 must carry a ttl of 60, copied into the item's commentary.
        assertEquals(60, item.commentary.ttl)
    }
}
