/*
 * Refreshes the science topic and builds the activity map of its items and their cross posts. It
 * fetches that map through activityFetcher2 and counts CommentaryChangedObserver calls until every
 * item has reported once. An empty map afterwards shows that fetched activity counts as fresh and
 * is not requested again.
 */
package flipboard.model

import flipboard.service.ActivityCache
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Items' activity (likes, comments), with their cross posts' (other flips with comments), as the activity cache fetches it: once, then not again within its time to live. */
@RunWith(RobolectricTestRunner::class)
class FeedItemTest {
    @Test
    fun activityIsFetchedOnceAndNotAgainWithinItsTimeToLive() {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Fscience", "topic", null, "flipboard", null, false)
        FeedRefresher.refresh(section, false, 0)
        val items = StandIn.await("the science items") { section.items.takeIf { it.isNotEmpty() } }
        val wanted = ActivityCache.buildActivityMap(items, false)
        // The keys are the itemActivityIds of the items plus those of their cross posts, compared
        // as sets, so shared ids collapse to one.
        assertEquals((items + items.flatMap { it.crossPosts.orEmpty() }).map { it.itemActivityId }.toSet(), wanted.keys)

        var changes = 0
        items.forEach { it.addObserver(FeedItem.CommentaryChangedObserver { changes++ }) }
        FlipboardManager.instance.activityFetcher2.fetchActivity(wanted)
        // Done when the change count equals the number of items, one change per item.
        StandIn.await("the items' activity") { changes.takeIf { it == items.size } }
        assertTrue(ActivityCache.buildActivityMap(items, false).isEmpty())
    }
}
