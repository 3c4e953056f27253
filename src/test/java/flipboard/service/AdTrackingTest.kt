/*
 * Asks the server for a technology ad, reports a click or an unplaced impression through
 * AdTracker, and reads the server's report list to see where each report went. Each test notes the
 * list size first and counts only entries added after it.
 */
package flipboard.service

import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdTrackingTest {
    /**
     * Drops the first `after` entries and polls until at least `count` new ones exist, then
     * returns them as JSON objects.
     */
    private fun reports(after: Int, count: Int) = StandIn.await("$count ad reports") {
        StandIn.list("/ads/reports").drop(after).takeIf { it.size >= count }?.map { it.asJsonObject }
    }

    private fun queryAd() = fetchAds("topic/technology", null, null, 0, null, null, null, null, null, null, null, false, false)
            .toBlocking().first().ads.first()

    @Test
    fun aClickOnAnAdIsReportedToTheAdServerAndItsTrackingUrls() {
        StandIn.connect()
        val ad = queryAd()
        val before = StandIn.list("/ads/reports").size()
        AdTracker.trackClick(ad.item.clickValue, ad.item.clickTrackingUrls, ad, false)
        val clicks = reports(before, 2)
        // One click gives two reports, one via flint and one via url, each with the ad's
        // clickValue.
        assertEquals(setOf("flint", "url"), clicks.map { it["via"].asString }.toSet())
        assertTrue(clicks.all { it["kind"].asString == "click" && it["value"].asString == ad.item.clickValue })
    }

    @Test
    fun anAdNeverPlacedIsReportedToTheAdServerOnly() {
        StandIn.connect()
        val ad = queryAd()
        val before = StandIn.list("/ads/reports").size()
        AdTracker.trackImpression(ad.impressionValue, AdTracker.TrackingEvent.UNPLACED, ad.impression_tracking_urls, false, ad)
        val report = reports(before, 1).single()
        assertEquals("unplaced", report["event"].asString)
        assertEquals("flint", report["via"].asString)
        // Waits so that a late report through a tracking URL would still show up as a second
        // entry.
        Thread.sleep(300)
        assertEquals(before + 1, StandIn.list("/ads/reports").size())
    }
}
