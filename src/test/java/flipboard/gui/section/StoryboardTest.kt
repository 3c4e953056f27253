package flipboard.gui.section

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.testing.Host
import flipboard.testing.StandIn
import flipboard.testing.StandIn.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The storyboard row, which no feed page of the first commit places: a group of stories as pages
 * to swipe through, each story's author line opening the section it comes from.
 */
@RunWith(RobolectricTestRunner::class)
class StoryboardTest {
    @Test
    fun aGroupOfStoriesIsSwipedThroughAndAStoryOpensItsSource() {
        StandIn.connect()
        val host = Robolectric.buildActivity(Host::class.java).setup().visible().get()
        val section = FlipboardManager.instance.user.getOrCreateSection("related/science-7", "related", null, "flipboard", null, false)
        FeedRefresher.refresh(section, false, 0)
        val group = StandIn.await("the group of stories") { section.items.firstOrNull { it.isGroup } }

        val board = StoryBoardItemView(host)
        var swipes = 0
        board.setViewFlags(ItemViewFactory.ViewFlags())
        board.setItemClickListener(View.OnClickListener { }, { swipes++ })
        host.findViewById<ViewGroup>(android.R.id.content).addView(board)
        board.bind(section, group)
        board.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        board.layout(0, 0, 1080, 1920)
        val pager = views(board).filterIsInstance<ViewPager>().single()
        val stories = group.items!!
        assertEquals(stories.size, pager.adapter!!.count)
        fun page(title: String?) = StandIn.await("the page of $title") { views(pager).firstOrNull { v -> v.id == R.id.package_link_card_title && (v as TextView).text == title }?.parent as? View }

        page(stories[0].title)
        pager.currentItem = 1
        assertEquals(1, swipes)
        page(stories[1].title).findViewById<View>(R.id.package_link_card_author).performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals("flipboard.activities.SectionActivity", opened.component!!.className)
        assertEquals((stories[1].authorSectionLink ?: stories[1].topicSectionLink)!!.remoteid, opened.getStringExtra("extra_section_id"))
    }
}
