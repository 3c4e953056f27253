package flipboard.service

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.SectionActivity
import flipboard.ads.AdHolderRow
import flipboard.ads.FeedItemRow
import flipboard.ads.PackageFeedAdapter
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdTrackingTest {
    private fun reports(after: Int, count: Int) = StandIn.await("$count ad reports") {
        StandIn.list("/ads/reports").drop(after).takeIf { it.size >= count }?.map { it.asJsonObject }
    }

    private fun queryAd() = fetchAds("topic/technology", null, null, 0, null, null, null, null, null, null, null, false, false)
            .toBlocking().first().ads.first()

    @Test
    fun anAdFromTheAdServerHasItsImpressionAndClickReported() {
        StandIn.connect()
        val ad = queryAd()
        assertTrue(ad.isValid)
        assertTrue(ad.min_items_before_shown > 0)
        val before = StandIn.list("/ads/reports").size()

        AdTracker.trackImpression(ad.impressionValue, AdTracker.TrackingEvent.IMPRESSION, ad.impression_tracking_urls, false, ad)
        assertTrue(ad.impressionLogged)
        val impressions = reports(before, 2)
        assertEquals(setOf("flint", "url"), impressions.map { it["via"].asString }.toSet())
        assertTrue(impressions.all { it["kind"].asString == "impression" && it["value"].asString == ad.impressionValue })

        AdTracker.trackClick(ad.item.clickValue, ad.item.clickTrackingUrls, ad, false)
        val clicks = reports(before + 2, 2)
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
        Thread.sleep(300)
        assertEquals(before + 1, StandIn.list("/ads/reports").size())
    }
}

/** Job 31 through the app: scrolling a package feed queries the ad server and places its ad after the ad's minimum of items. */
@RunWith(RobolectricTestRunner::class)
class AdPlacementTest {
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    @Test
    fun scrollingAPackageFeedPlacesTheServersAd() {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Ffood", "topic", null, "flipboard", null, false)
        FeedRefresher.refresh(section, false, 0)
        StandIn.await("the items") { section.items.takeIf { it.isNotEmpty() } }
        section.meta.isCuratedPackage = true
        section.themeOverride = "dark"
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), section.sectionId, "test", -1, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        val adapter = list.adapter as PackageFeedAdapter
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1200)
        }
        StandIn.await("the rows") { layout(); adapter.itemCount.takeIf { it > 3 } }
        val before = StandIn.list("/ads/reports").size()
        val adAt = StandIn.await("an ad row") {
            list.scrollBy(0, 300)
            layout()
            adapter.itemsSnapshot.indexOfFirst { it is AdHolderRow<*> }.takeIf { it >= 0 }
        }
        val ad = (adapter.itemsSnapshot[adAt] as AdHolderRow<*>).adHolder.ad
        // the ad follows at least its minimum of content rows, below the rows already seen
        assertTrue(adapter.itemsSnapshot.take(adAt).count { it is FeedItemRow<*> } >= ad.min_items_before_shown)
        StandIn.await("the ad's impression") {
            list.scrollBy(0, 300)
            layout()
            StandIn.list("/ads/reports").drop(before).firstOrNull { it.asJsonObject["value"]?.asString == ad.impressionValue }
        }
    }
}
