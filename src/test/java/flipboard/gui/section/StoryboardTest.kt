package flipboard.gui.section

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.testing.StandIn
import flipboard.testing.StandIn.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 10 and 31, an ordinary topic's flip pages from the launcher: its group of stories as pages to swipe
 * through (each story's author line opening the section it comes from), its section item as a link page, and the
 * ad server's ads as pages (a native ad, then a storyboard), whose impressions reach the ad server; each page under
 * the section's readable bar, the story cards' text readable.
 */
@RunWith(RobolectricTestRunner::class)
class StoryboardTest {
    /** Lays [page] out on a phone screen: the section's bar first, everything else below it. */
    private fun belowBar(page: ViewGroup) {
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        page.layout(0, 0, 1080, 1920)
        assertTrue(page.getChildAt(0) is flipboard.ads.ActionBarView && (1 until page.childCount).all { page.getChildAt(it).top >= page.getChildAt(0).bottom })
    }

    @Test
    fun aTopicsFlipPagesShowItsGroupItsSectionLinkAndItsAds() {
        val screen = StandIn.fromExplore("mira", "readmore1", "Food")
        val flipView = StandIn.await("the flip view") { screen.findViewById<FlipView?>(R.id.section_flip_view) }
        // each kind of page shows the section's bar, readable, above what it shows
        fun page(what: String, found: (View) -> Boolean) = StandIn.await(what) { (0 until flipView.childCount).firstOrNull { found(flipView.getChildAt(it)) } }.also { belowBar(flipView.getChildAt(it) as ViewGroup) }
        StandIn.bar(screen)
        fun impressions(count: Int) = StandIn.await("$count ad impressions") {
            StandIn.list("/ads/reports").map { it.asJsonObject }.filter { it["kind"].asString == "impression" && it["event"]?.takeIf { e -> !e.isJsonNull }?.asString == "impression" }
                    .map { it["value"].asString }.toSet().takeIf { it.size >= count }
        }

        // the ads: a native one, shown, then (asked for on the native ad's page) a storyboard further on
        flipView.flipTo(page("the native ad") { it is UnifiedNativeAdView }, false)
        impressions(1)
        StandIn.await("the native ad's picture") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); (views(flipView.currentView!!).filterIsInstance<flipboard.gui.section.item.NativeAdView>().single().getChildAt(0) as android.widget.ImageView).drawable as? android.graphics.drawable.BitmapDrawable }
        // job 10: at a quick pace (each touch 70 ms after the last release), every swipe along flips, onto the ad's page, on, and back past it
        val ad = flipView.currentPageIndex
        var swipes = 0L
        fun swipe(dy: Float) = StandIn.swipe(flipView, 500f, 900f, 0f, dy, 100 * swipes++).let { flipView.currentPageIndex }
        flipView.flipTo(ad - 1, false)
        assertEquals(listOf(ad, ad + 1, ad, ad - 1), listOf(-150f, -150f, 150f, 150f).map(::swipe))
        flipView.flipTo(page("the storyboard ad") { (it as? StoryBoardItemView)?.feedItem?.flintAd != null }, false)
        impressions(2)
        // the ad server's minimum of item pages (2) between ads
        fun ads() = (0 until flipView.childCount).filter { flipView.getChildAt(it).let { p -> p is UnifiedNativeAdView || (p as? StoryBoardItemView)?.feedItem?.flintAd != null } }
        val ads = ads()
        assertTrue(ads.size >= 2 && ads.zipWithNext().all { (a, b) -> b - a > 2 })

        // the group: its stories swiped through, the swipe reported in usage; a story's author line opens its source
        val group = flipView.getChildAt(page("the group") { (it as? StoryBoardItemView)?.feedItem?.isGroup == true }) as StoryBoardItemView
        flipView.flipTo(flipView.indexOfChild(group), false)
        group.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        group.layout(0, 0, 1080, 1920)
        val stories = group.feedItem!!.items!!
        val pager = views(group).filterIsInstance<ViewPager>().single()
        assertEquals(stories.size, pager.adapter!!.count)
        StandIn.swipe(flipView, 900f, 800f, -150f, 0f)
        StandIn.await("the swipe's report") { StandIn.list("/usage").map { it.asJsonObject }.firstOrNull { it["event_action"].asString == "swipe" } }
        val story = StandIn.await("the page of ${stories[1].title}") { views(pager).firstOrNull { v -> v.id == R.id.package_link_card_title && (v as TextView).text == stories[1].title }?.parent as? View }
        // the card reads clearly: light text on its black, under no other text, with no placeholder word
        fun box(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { android.graphics.Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        listOf(R.id.package_link_card_title, R.id.package_link_card_author).map { story.findViewById<TextView>(it) }.forEach { text ->
            StandIn.readable(text, story)
            assertTrue(views(group).none { it is TextView && it !== text && it.isShown && android.graphics.Rect.intersects(box(it), box(text)) })
        }
        assertTrue(views(pager).none { it is TextView && it.text.toString() == "Bracket" })
        story.findViewById<View>(R.id.package_link_card_author).performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals("flipboard.activities.SectionActivity", opened.component!!.className)
        assertEquals((stories[1].authorSectionLink ?: stories[1].topicSectionLink)!!.remoteid, opened.getStringExtra("extra_section_id"))

        // the section item: its link page opens the section
        val link = flipView.getChildAt(page("the section's link page") { it is SectionLinkItemView }) as SectionLinkItemView
        StandIn.readable(views(link).filterIsInstance<ItemActionBar>().single().getChildAt(0) as TextView, link)
        link.performClick()
        assertEquals(link.getItem().section.remoteid, shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id"))

        // job 12: reported, the group's first story (a page of its own too) leaves, its other stories stay on the storyboard;
        // with one more story reported, every page to the end can be reached, the ads included
        val (pagesBefore, adsBefore) = StandIn.await("the ad asked for on the storyboard ad's page") { (flipView.childCount to ads().size).takeIf { it.second > 2 } }
        fun report(title: String) {
            StandIn.page(screen, title).findViewById<View>(R.id.section_item_page_more).performClick().also { StandIn.clickRow(screen.getString(R.string.flag_inappropriate)) }
            StandIn.clickRow(screen.getString(R.string.report_content_type_offensive)).also { shadowOf(android.os.Looper.getMainLooper()).idle() }
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        report(stories[0].title!!)
        StandIn.await("the group's other stories") { views(flipView).filterIsInstance<StoryBoardItemView>().firstOrNull { it.feedItem?.isGroup == true }?.feedItem?.items?.takeIf { it == stories.drop(1) } }
        report("Soup for a cold week")
        StandIn.await("every page after the reports") { (flipView.childCount to ads().size).takeIf { it == (pagesBefore - 2 to adsBefore) } }
    }
}
