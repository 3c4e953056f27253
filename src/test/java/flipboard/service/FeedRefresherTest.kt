package flipboard.service

import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Paging through a feed: a refresh takes the first page and the next page key from the metadata
 * line, load-more appends the next page, and nothing is fetched past the end; a failed load
 * leaves the items as they were and reports an error.
 */
@RunWith(RobolectricTestRunner::class)
class FeedRefresherTest {
    private fun section(remoteId: String): Section {
        StandIn.connect()
        return Section(remoteId, "topic", null, "flipboard", null, false)
    }

    @Test
    fun pagesThroughTheFeed() {
        val section = section("auth/flipboard/coverstories")
        assertTrue(FeedRefresher.refreshSectionWithLimit(section, false))
        assertFalse("no second load while one runs", FeedRefresher.refreshSectionWithLimit(section, false))
        StandIn.await("the first page") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }
        assertEquals(20, section.items.size)
        assertEquals("20", section.pageKey)

        val firstPage = section.items.map { it.id }
        assertTrue(FeedRefresher.loadMoreSection(section))
        StandIn.await("the next page") { section.items.takeIf { !section.isLoading && it.size > 20 } }
        assertEquals(firstPage, section.items.take(20).map { it.id })
        assertEquals(section.items.size, section.items.map { it.id }.toSet().size)
        assertTrue(section.isEof)
        assertFalse("nothing past the end", FeedRefresher.loadMoreSection(section))
    }

    @Test
    fun failedLoadKeepsItemsAndReportsError() {
        val section = section("flipboard/topic%2Fnosuchtopic")
        var error: Section.ItemEvent? = null
        section.itemEventBus.events().subscribe { if (it is Section.ItemEvent.Error) error = it }
        FeedRefresher.refreshSectionWithLimit(section, false)
        StandIn.await("the error") { error }
        assertTrue(section.items.isEmpty())
        assertFalse(section.isLoading)
    }
}
