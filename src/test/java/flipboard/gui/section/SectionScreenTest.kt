package flipboard.gui.section

import android.os.Bundle
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Job 10: a section opened by its id shows the server's items in a flip view; pulling down loads
 * it again; an unknown section shows the app's error message.
 */
@RunWith(RobolectricTestRunner::class)
class SectionScreenTest {
    /** A screen hosting the section fragment as the section activity does. */
    class Host : FlipboardActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.FloydThemeLight)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.section_main)
            supportFragmentManager.beginTransaction()
                    .add(R.id.section_main_container, SectionFragment.newInstance(intent.getStringExtra("sid")!!, "test", true, false), "section")
                    .commitNow()
        }
    }

    private fun open(remoteId: String): Pair<Host, Section> {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection(remoteId, "topic", null, "flipboard", null, false)
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Host::class.java).putExtra("sid", remoteId)
        return Robolectric.buildActivity(Host::class.java, intent).setup().get() to section
    }

    private fun pageTexts(host: Host): List<String> {
        val flipView = host.findViewById<FlipView>(R.id.section_flip_view)
        return (0 until flipView.childCount).map { flipView.getChildAt(it) }.flatMap { page ->
            listOfNotNull(page.findViewById<TextView?>(R.id.section_item_page_title)?.text?.toString())
        }
    }

    @Test
    fun opensSectionFlipsAndRefreshes() {
        val (host, section) = open("flipboard/topic%2Ftechnology")
        StandIn.await("the section's items") { section.items.takeIf { it.isNotEmpty() } }
        StandIn.await("the pages") { pageTexts(host).takeIf { it.isNotEmpty() } }
        assertTrue(pageTexts(host).contains("Tiny batteries that last a decade"))
        assertEquals(section.items.size, pageTexts(host).size)

        val flipView = host.findViewById<FlipView>(R.id.section_flip_view)
        flipView.flipTo(1, false)
        assertEquals(1, flipView.currentPageIndex)

        // a tap on the page opens the item's page
        flipView.currentView!!.performClick()
        val opened = org.robolectric.Shadows.shadowOf(host).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, opened.action)
        assertEquals(section.items[1].sourceURL, opened.dataString)

        // pull to refresh: the fragment's refresh listener loads the section again
        val refresh = host.findViewById<android.view.ViewGroup>(R.id.section_main_container).getChildAt(0) as flipboard.gui.RefreshableContainer
        val before = section.lastFetchTime
        Thread.sleep(5)
        refresh.isRefreshing = true
        val listener = android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        StandIn.await("the reload") { section.lastFetchTime.takeIf { it > before && !refresh.isRefreshing } }
    }

    @Test
    fun unknownSectionShowsMessage() {
        val (host, _) = open("flipboard/topic%2Fnosuchtopic")
        val message = host.getString(R.string.something_wrong_error_message)
        StandIn.await("the error page") {
            val flipView = host.findViewById<FlipView>(R.id.section_flip_view)
            (0 until flipView.childCount).map { flipView.getChildAt(it) }
                    .flatMap { page -> (0 until (page as android.view.ViewGroup).childCount).map { page.getChildAt(it) } }
                    .firstOrNull { it is TextView && it.text.toString() == message }
        }
    }
}
