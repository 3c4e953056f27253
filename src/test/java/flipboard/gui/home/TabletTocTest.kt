package flipboard.gui.home

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.personal.TocGridTile
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 9: on a tablet-sized screen the app starts on the tablet contents, a grid of the sections the user follows; a tile
 * opens its section (job 32: a package page's pictures load after the grid's tiles); a swipe past a storyboard's last story flips on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
class TabletTocTest {
    @Test
    fun tabletStartOpensTheContentsOfTheFollowedSections() {
        StandIn.connect()
        val manager = FlipboardManager.instance
        manager.clearFirstLaunch()
        var result: FlipboardManager.LoginResult? = null
        manager.login("mira", "readmore1", true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("login") { result })
        val followed = listOf("flipboard/topic%2Ftechnology" to "Technology", "flipboard/topic%2Fscience" to "Science", "flipboard/topic%2Ffood" to "Food")
        followed.forEach { (id, title) -> manager.user.addSection(Section(id, "topic", title, "flipboard", null, false), true, true, "test", null) }

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, main).setup().get()
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(TabletTocActivity::class.java.name, intent.component!!.className)
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, intent).setup().get()
        val grid = toc.findViewById<RecyclerView>(R.id.toc_recyclerview)
        StandIn.await("the followed sections") { grid.adapter!!.itemCount.takeIf { it == 4 } } // and Tom Vale, whom mira follows
        grid.measure(0, 0); grid.layout(0, 0, 1280, 4000)
        val tiles = (0..3).map { grid.findViewHolderForAdapterPosition(it)!!.itemView as TocGridTile }
        assertEquals(manager.user.sections.drop(1).map { it.remoteId }, tiles.map { it.section!!.remoteId })

        // a tap on the curated package's tile opens its package page, whose rows show their pictures
        tiles.first { it.section!!.remoteId.endsWith("science") }.performClick()
        val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(toc).nextStartedActivity).setup().visible().get()
        StandIn.rowPicture(screen, "A comet that visits every 70 years", BitmapDrawable::class.java)

        // job 10: a topic's flip pages name who posted each story as tablets do
        tiles.first { it.section!!.remoteId.endsWith("technology") }.performClick()
        val topic = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(toc).nextStartedActivity).setup().visible().get()
        StandIn.await("the tablet's attribution") { StandIn.views(topic.window.decorView).filterIsInstance<flipboard.gui.section.AttributionTablet>().firstOrNull() }
        // job 6: a swipe up a story's page neither flips nor opens the story
        val techFlips = topic.findViewById<flipboard.flip.FlipView>(R.id.section_flip_view).apply { flipTo(1, false); measure(android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY)); layout(0, 0, 1280, 800) }
        StandIn.swipe(techFlips, 600f, 600f, 0f, -150f)
        assertEquals(1 to null, techFlips.currentPageIndex to shadowOf(android.os.Looper.getMainLooper()).idle().let { shadowOf(topic).nextStartedActivity })

        // Food's storyboard at its last story: a swipe on past it flips to the next page
        tiles.first { it.section!!.remoteId.endsWith("food") }.performClick()
        val food = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(toc).nextStartedActivity).setup().visible().get()
        val flips = StandIn.await("Food's pages") { food.findViewById<flipboard.flip.FlipView?>(R.id.section_flip_view)?.takeIf { it.childCount > 6 } }
        val board = StandIn.await("the storyboard at its last story") { // found anew each turn: a placed ad builds the pages anew
            val at = (0 until flips.childCount).first { (flips.getChildAt(it) as? StoryBoardItemView)?.feedItem?.isGroup == true }.also { flips.flipTo(it, false) }
            val pager = StandIn.views(flips.getChildAt(at)).filterIsInstance<ViewPager>().single().apply { setCurrentItem(adapter!!.count - 1, false) }
            at.takeIf { pager.width > 0 && !pager.canScrollHorizontally(1) }
        }
        StandIn.swipe(flips, 1000f, 400f, -150f, 0f)
        assertEquals(board + 1, flips.currentPageIndex)
    }
}
