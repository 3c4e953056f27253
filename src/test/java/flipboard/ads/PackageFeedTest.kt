package flipboard.ads

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.webkit.WebView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.text.Spanned
import android.text.style.ClickableSpan
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.HomescreenMraidAdView
import flipboard.service.Section
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Job 11: a curated package opened on the section screen shows the package feed page, a list of
 * the server's items; a tapped row opens the item's page, its topic tag the topic, the byline
 * the author's profile and a status's service icon its source.
 */
@RunWith(RobolectricTestRunner::class)
class PackageFeedTest {
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens [section], a package (a curated one or one with a layout), and waits for the row of [title]. */
    private fun openPackage(section: Section, title: (Section) -> String): Triple<SectionActivity, RecyclerView, View> {
        FeedRefresher.refresh(section, false, 0)
        StandIn.await("the items") { section.items.takeIf { it.isNotEmpty() } }
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), section.sectionId, "test", -1, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        val row = StandIn.await("the row of ${title(section)}") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> texts(r).any { it.contains(title(section)) } }
        }
        return Triple(activity, list, row)
    }

    /** The section a tap opened, and the screen's nav_from. */
    private fun opened(activity: SectionActivity): Pair<String, String?> {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, started.component!!.className)
        return FlipboardManager.instance.user.getSectionById(started.getStringExtra("extra_section_id")).remoteId to started.getStringExtra("extra_nav_from")
    }

    /**
     * From the launcher on a phone, signed in: explore's Design (a topic with a layout) opens its
     * package page, rows with pictures; a row's More likes its story on the server, a tap opens it,
     * and the section's title, between Back and Follow in its bar, opens its content guide.
     */
    @Test
    fun designFromExploreShowsRowsWithPicturesThatLikeAndOpen() {
        val screen = StandIn.fromExplore("mira", "readmore1", "Design")
        val section = FlipboardManager.instance.user.getSectionById(screen.intent.getStringExtra("extra_section_id"))
        val item = section.items[0]
        val row = StandIn.row(screen, item.title!!)
        StandIn.rowPicture(screen, item.title!!, BitmapDrawable::class.java)

        val likes = { FlipboardManager.instance.flapClient2.api.commentary(listOf(item.socialId), true).toBlocking().first().items[0].likeCount }
        val before = likes()
        row.findViewById<View>(R.id.package_item_post_overflow).performClick()
        StandIn.clickRow(screen.getString(R.string.like_button))
        StandIn.await("the like on the server") { (likes() == before + 1).takeIf { it } }

        row.performClick()
        assertEquals(item.sourceURL, shadowOf(screen).nextStartedActivity.dataString)
        // the bar shows Back, the title and Follow side by side
        val bar = StandIn.bar(screen)
        val (back, title, follow) = listOf(R.id.package_action_bar_back_button, R.id.package_action_bar_title, R.id.package_action_bar_follow_button).map { bar.findViewById<View>(it) }
        assertTrue(back.right <= title.left && title.left < title.right && title.right <= follow.left && follow.left < follow.right)
        title.performClick()
        StandIn.await("the content guide") { StandIn.rowTexts().takeIf { "Design" in it } }
    }

    @Test
    fun rowsOpenTheirTopicAndTheirAuthor() {
        StandIn.connect()
        val mira = StandIn.signIn("mira", "readmore1")
        // her profile (a package page) shows what she flipped
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/user%2F$mira", "profile", "Mira Holt", "flipboard", null, false)
        val (activity, _, row) = openPackage(section) { "Tiny batteries that last a decade" }

        // the topic tag opens the story's topic
        row.findViewById<View>(R.id.package_item_post_topic_tag).performClick()
        assertEquals("flipboard/topic%2Ftechnology" to "topic_tag", opened(activity))

        // the flipper's name in the byline opens her profile
        val byline = row.findViewById<TextView>(R.id.package_item_post_subtitle)
        (byline.text as Spanned).getSpans(0, byline.text.length, ClickableSpan::class.java).single { it !is flipboard.util.LinkHelper.LinkSpan }.onClick(byline)
        assertEquals("flipboard/user%2F$mira" to "layout", opened(activity))
    }

    @Test
    fun aStatusRowsServiceIconOpensItsSource() {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Fdesign", "topic", "Design", "flipboard", null, false)
        val (activity, list, _) = openPackage(section) { it.items[0].title!! }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        val icon = StandIn.await("the status row") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            (0 until list.childCount).firstNotNullOfOrNull { list.getChildAt(it).findViewById<View?>(R.id.package_item_status_service_icon) }
        }
        icon.performClick()
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(section.items.single { it.type == "status" }.sourceURL, opened.dataString)
    }

    /**
     * Opens the topic [remoteId] as a package and scrolls it as a reader does until the ad server's
     * ad has a row after the ad's minimum of items, then until its impression is reported.
     */
    private fun scrollToAd(remoteId: String): Pair<SectionActivity, AdHolderRow<*>> {
        val section = FlipboardManager.instance.user.getOrCreateSection(remoteId, "topic", null, "flipboard", null, false)
        val (activity, list, _) = openPackage(section) { it.items[0].title!! }
        val adapter = list.adapter as PackageFeedAdapter
        fun scroll() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            list.scrollBy(0, 300)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1200)
        }
        val before = StandIn.list("/ads/reports").size()
        val adAt = StandIn.await("an ad row") { scroll(); adapter.itemsSnapshot.indexOfFirst { it is AdHolderRow<*> }.takeIf { it >= 0 } }
        val row = adapter.itemsSnapshot[adAt] as AdHolderRow<*>
        assertTrue(adapter.itemsSnapshot.take(adAt).count { it is FeedItemRow<*> } >= row.adHolder.ad.min_items_before_shown)
        StandIn.await("the ad's impression") { scroll(); StandIn.list("/ads/reports").drop(before).firstOrNull { it.asJsonObject["value"]?.asString == row.adHolder.ad.impressionValue } }
        return activity to row
    }

    /** Job 31 through the app: scrolling the package queries the ad server and places its native ad. */
    @Test
    fun scrollingPlacesTheAdServersAdAndReportsItsImpression() {
        StandIn.connect()
        assertTrue(scrollToAd("flipboard/topic%2Fscience").second is AdNativePackage)
    }

    /** A pull before the reader reaches the placed ad drops the ad, and the ad server hears it went unplaced. */
    @Test
    fun aPullDropsTheAdNotYetSeenAndReportsItUnplaced() {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Fscience", "topic", null, "flipboard", null, false)
        val (activity, list, _) = openPackage(section) { it.items[0].title!! }
        val adapter = list.adapter as PackageFeedAdapter
        // a scroll asks for an ad, which lands below what the reader has seen; no scroll follows it
        val row = StandIn.await("an ad row") {
            list.scrollBy(0, 300)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1200)
            (1..10).firstNotNullOfOrNull { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); adapter.itemsSnapshot.firstOrNull { it is AdHolderRow<*> } as AdHolderRow<*>? }
        }
        StandIn.pull(find(activity.window.decorView, android.support.v4.widget.SwipeRefreshLayout::class.java)!!)
        StandIn.await("the ad's unplaced report") { StandIn.list("/ads/reports").map { it.asJsonObject }.firstOrNull { it["event"]?.takeIf { e -> !e.isJsonNull }?.asString == "unplaced" && it["value"]?.asString == row.adHolder.ad.impressionValue } }
    }

    /** The ad server's standard (MRAID) ad shows in its web view; its video ad plays in a floater over the feed. */
    @Test
    @Config(shadows = [LoadingWebView::class])
    fun mraidAndVideoAdsAreShownAndReportTheirImpressions() {
        StandIn.connect()
        val mraid = scrollToAd("flipboard/topic%2Fdesign").second
        assertTrue(mraid is AdMraidItem && mraid.adHolder.view is HomescreenMraidAdView)
        val (feed, video) = scrollToAd("flipboard/topic%2Ftravel")
        assertTrue(video is FloatingAdItem)
        assertTrue(find(feed.window.decorView, ActivePageRecyclerViewWrapper::class.java)!!.floatingViewCoordinator.hasFloater())
    }
}

/** Web views that finish loading what they are given, as a browser does (the MRAID ad waits for it). */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}
