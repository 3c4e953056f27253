package flipboard.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedItemTest {
    @Test
    fun activityIsFetchedAgainOnlyAfterItsTimeToLive() {
        val item = FeedItem("post").apply { itemActivityId = "item-1" }
        val now = 1_000_000L
        assertTrue(item.canFetchActivity())
        assertTrue(item.shouldFetchActivity(now))

        var changes = 0
        item.addObserver(FeedItem.CommentaryChangedObserver { changes++ })
        val activity = CommentaryResult.Item.make().apply { id = "item-1"; ttl = 60; likeCount = 3 }
        item.setActivity(activity, now + activity.ttl * 1000)

        assertEquals(1, changes)
        assertEquals(3, item.commentary.likeCount)
        assertFalse(item.shouldFetchActivity(now + 59_999))
        assertTrue(item.shouldFetchActivity(now + 60_000))
    }

    @Test
    fun adsAndItemsWithoutActivityIdHaveNoActivity() {
        assertFalse(FeedItem("post").canFetchActivity())
        val ad = FeedItem("post").apply { itemActivityId = "ad-1"; flintAd = Ad() }
        assertFalse(ad.canFetchActivity())
    }
}
