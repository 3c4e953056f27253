package flipboard.gui.section

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 10 from its entry: a tapped link opens the section screen by the section's id, the screen
 * finds that section and shows the server's items and the section's own details from the feed;
 * a tapped item opens its page or its section.
 */
@RunWith(RobolectricTestRunner::class)
class SectionNavigationTest {
    private fun host(sid: String): SectionScreenTest.Host {
        val intent = Intent(RuntimeEnvironment.getApplication(), SectionScreenTest.Host::class.java).putExtra("sid", sid)
        return Robolectric.buildActivity(SectionScreenTest.Host::class.java, intent).setup().get()
    }

    /** Navigates as a tap does and returns the section screen's intent. */
    private fun navigate(from: SectionScreenTest.Host, open: (SectionScreenTest.Host) -> Unit): Intent {
        open(from)
        val started = shadowOf(from).nextStartedActivity
        assertEquals("flipboard.activities.SectionActivity", started.component!!.className)
        return started
    }

    @Test
    fun linkOpensSectionScreenWithServerItemsAndDetails() {
        StandIn.connect()
        val start = host("flipboard/topic%2Ftechnology")
        val link = FeedSectionLink().apply { remoteid = "flipboard/topic%2Fscience"; feedType = "topic"; title = "Science" }
        val intent = navigate(start) { SectionNavigator.create(link).navigate(it, "layout") }
        val sid = intent.getStringExtra("extra_section_id")!!
        assertEquals("layout", intent.getStringExtra("extra_nav_from"))
        // the new section is one of the user's now, so the screen finds it by the id
        val section: Section = FlipboardManager.instance.user.getSectionById(sid)
        assertEquals("flipboard/topic%2Fscience", section.remoteId)

        host(sid)
        StandIn.await("the science items") { section.items.takeIf { it.isNotEmpty() } }
        // the feed's metadata line describes the section itself
        assertEquals(SCIENCE, section.meta.description)
        assertSame(section, FlipboardManager.instance.user.findSection(sid))
    }

    @Test
    fun itemsOpenTheirPageOrTheirSection() {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Ftravel", "topic", null, "flipboard", null, false)
        val screen = host(section.remoteId)
        StandIn.await("the travel items") { section.items.takeIf { it.isNotEmpty() } }

        // a story opens its web page
        val story = section.items.first { it.type == FeedItem.TYPE_POST }
        ItemOpener.openItem(story.toValidItem()!!, section, 0, screen, false, null, "layout")
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(story.sourceURL, page.dataString)

        // a section link opens that section's screen at the page asked for
        val sectionLink = FeedItem().apply {
            type = FeedItem.TYPE_SECTION
            this.section = FeedSection().apply { remoteid = "flipboard/topic%2Ffood"; feedType = "topic"; title = "Food" }
        }
        val opened = navigate(screen) { ItemOpener.openItem(sectionLink.toValidItem()!!, section, 2, it, false, null, "layout") }
        assertEquals("flipboard/topic%2Ffood", opened.getStringExtra("extra_section_id"))
        assertEquals(2, opened.getIntExtra("extra_initial_page_index", -1))
        assertEquals("Food", FlipboardManager.instance.user.getSectionById("flipboard/topic%2Ffood").title)
    }

    private companion object {
        /** The stand-in server's description of the science topic. */
        const val SCIENCE = "Discoveries from the lab and the field."
    }
}
