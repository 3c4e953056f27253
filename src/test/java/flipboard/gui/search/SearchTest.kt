package flipboard.gui.search

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Job 15: typing in the search box lists the server's suggestions; picking one shows the tabbed
 * results (top results by category, stories from the search section); recent searches are kept.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun open(query: String? = null): SearchPhoneActivity {
        StandIn.connect()
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra(SearchPhoneActivity.EXTRA_QUERY, query)
        return Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get()
    }

    private fun SearchPhoneActivity.flipper() = findViewById<ViewFlipper>(R.id.search_view_result_view_flipper)

    private fun SearchPhoneActivity.pager() = findViewById<ViewPager>(R.id.search_result_tab_view_pager)

    /** The rows of the list's adapter as their texts (first text view of each row), once laid out. */
    private fun RecyclerView.texts(): List<String> {
        measure(0, 0)
        layout(0, 0, 480, 4000)
        return (0 until adapter!!.itemCount).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
                .map { row -> (row as? TextView ?: row.findFirstText())?.text?.toString() ?: "" }
    }

    private fun android.view.View.findFirstText(): TextView? = when (this) {
        is TextView -> this
        is android.view.ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).findFirstText() }.firstOrNull()
        else -> null
    }

    private fun SearchPhoneActivity.tab(category: String): RecyclerView {
        val adapter = pager().adapter as SearchResultsPagerAdapter
        val index = adapter.indexOfCategory(category)
        pager().currentItem = index
        StandIn.await("the $category tab") { (0 until pager().childCount).map { pager().getChildAt(it) as RecyclerView }.firstOrNull { it.adapter === adapter.getTabAdapter(index) } }
        return (0 until pager().childCount).map { pager().getChildAt(it) as RecyclerView }.first { it.adapter === adapter.getTabAdapter(index) }
    }

    @Test
    fun typeaheadThenTabbedResults() {
        val screen = open()
        screen.findViewById<EditText>(R.id.search_view_input).setText("sci")
        val typeahead = screen.flipper().getChildAt(1) as RecyclerView
        StandIn.await("the suggestions") { typeahead.takeIf { screen.flipper().displayedChild == 1 && it.adapter!!.itemCount > 1 } }
        val suggestions = typeahead.texts()
        assertEquals("sci", suggestions[0])
        assertTrue(suggestions.toString(), "Science" in suggestions)

        // picking a suggestion searches for it: the top tab lists each category the server found
        typeahead.findViewHolderForAdapterPosition(suggestions.indexOf("Science"))!!.itemView.performClick()
        StandIn.await("the results") { screen.flipper().takeIf { it.displayedChild == 3 } }
        val top = screen.tab("top").texts()
        val tabs = screen.findViewById<TabLayout>(R.id.search_result_tab_title_tabs) // above the results, scrolling so each name reads whole
        assertEquals(TabLayout.MODE_SCROLLABLE to 0, tabs.tabMode to (tabs.parent as android.view.ViewGroup).indexOfChild(tabs))
        assertTrue(top.toString(), top.containsAll(listOf("TOPICS", "Science")))
        assertEquals("science", screen.findViewById<EditText>(R.id.search_view_input).text.toString().lowercase())

        // the story tab fills from the search section on the server
        val stories = screen.tab("story")
        StandIn.await("the stories") { stories.adapter!!.takeIf { a -> a.itemCount > 0 && a.getItemViewType(0) == 9 } }
        // story rows show the titles of the server's stories (a last row fetches more)
        stories.texts()
        val titles = (0 until stories.adapter!!.itemCount).filter { stories.adapter!!.getItemViewType(it) == 9 }
                .map { stories.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.search_result_story_title_text).text.toString() }
        assertTrue(titles.toString(), titles.isNotEmpty() && titles.all { it.isNotEmpty() })

        // the search is remembered first among the recent searches
        val recent = (screen.flipper().getChildAt(0) as RecyclerView).texts()
        assertEquals("science", recent[recent.indexOf(screen.getString(R.string.recent_searches)) + 1])
    }

    /** Job 16 too: rosa, from the launcher (explore's search bar), finds Mira by "@mira" and follows her from her profile. */
    @Test
    fun prefixOpensItsTabAndNothingFoundSaysSo() {
        StandIn.connect()
        StandIn.signIn("rosa", "bakebread")
        val explore = StandIn.homeTab(2)
        explore.findViewById<View>(R.id.search_page_search_bar).performClick()
        val screen = Robolectric.buildActivity(SearchPhoneActivity::class.java, shadowOf(explore).nextStartedActivity).setup().get()
        val back = screen.findViewById<android.widget.ImageButton>(R.id.search_view_back_button) // the back control shows a picture and has a name; the field, a hint
        assertEquals(listOf("true", "Back", screen.getString(R.string.search_page_hint)), listOf((back.drawable != null).toString(), back.contentDescription.toString(), screen.findViewById<EditText>(R.id.search_view_input).hint.toString()))
        // "@" asks for people, so the profile tab opens
        fun search(query: String) = screen.findViewById<EditText>(R.id.search_view_input).run { setText(query); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        search("@mira")
        StandIn.await("the results") { screen.flipper().takeIf { it.displayedChild == 3 } }
        val adapter = screen.pager().adapter as SearchResultsPagerAdapter
        assertEquals(adapter.indexOfCategory("profile"), screen.pager().currentItem)
        val profiles = screen.tab("profile")
        val rows = profiles.texts()
        assertTrue(rows.toString(), rows.contains("Mira Holt"))
        // tapping a result opens its section: the profile's Follow reaches the server (a follower, a notification) and shows Following when reopened
        var mira = ""
        fun profile(): ViewFlipper {
            profiles.findViewHolderForAdapterPosition(profiles.texts().indexOf("Mira Holt"))!!.itemView.performClick()
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals("main_search", opened.getStringExtra("extra_nav_from"))
            mira = opened.getStringExtra("extra_section_id")!!.substringAfterLast("%2F")
            val page = Robolectric.buildActivity(SectionActivity::class.java, opened).setup().visible().get()
            return StandIn.await("the follow button") { StandIn.views(page.window.decorView).filterIsInstance<ViewFlipper>().firstOrNull { it.id == R.id.follow_button_flipper } }
        }
        val follow = profile()
        assertEquals(0, follow.displayedChild)
        follow.findViewById<View>(R.id.follow_button_internal).performClick()
        StandIn.await("Rosa among Mira's followers") { URL("${StandIn.baseUrl}/v1/social/followers/$mira").readText().takeIf { it.contains("Rosa Mele") } }
        assertTrue(URL("${StandIn.baseUrl}/v1/users/updateFeed/$mira?sections=auth%2Fflipboard%2Fnotifications").readText().contains("Rosa Mele started following you"))
        val following = profile().apply { assertEquals(1, displayedChild) }.getChildAt(1) as android.widget.ImageView
        assertTrue(following.drawable != null && following.contentDescription == "Following")

        // a term nothing matches: each tab shows the no-results row
        search("zzqx")
        StandIn.await("the empty results") { screen.flipper().takeIf { it.displayedChild == 3 && adapter.getTabItems()[0].single() is NoResultsItem } }
        assertEquals(6, screen.tab("top").adapter!!.getItemViewType(0))
        assertEquals(listOf("No results"), screen.tab("profile").texts())
    }

    @Test
    fun categoryTabsLoadMoreAndRecentSearchesOutliveTheScreen() {
        // "o" finds five topics and five magazines: the top tab shows three of each and a row that opens their tab,
        // which then fetches the rest
        val screen = open("o")
        StandIn.await("the results") { screen.flipper().takeIf { it.displayedChild == 3 } }
        val top = screen.tab("top")
        val seeAll = screen.getString(R.string.see_all_search_results).format("Magazines")
        top.findViewHolderForAdapterPosition(top.texts().indexOf(seeAll))!!.itemView.performClick()
        assertEquals(3, screen.pager().currentItem)
        val magazines = StandIn.await("the rest of the magazines") { screen.tab("magazine").texts().takeIf { it.size > 4 } }
        assertTrue(magazines.toString(), magazines.containsAll(listOf("Things That Last", "Small Wonders", "Slow Roads", "Kitchen Basics", "Eating Abroad")))
        assertEquals(magazines.distinct(), magazines)
        val topics = StandIn.await("the rest of the topics") { screen.tab("topic").texts().takeIf { it.size > 4 } }
        assertTrue(topics.toString(), topics.containsAll(listOf("Technology", "Science", "Travel", "Food", "Design")))

        // a new screen, as after a restart, lists the query among the recent searches; an empty query searches nothing
        val again = open()
        val recent = again.flipper().getChildAt(0) as RecyclerView
        assertEquals(listOf(again.getString(R.string.recent_searches), "o"), recent.texts().take(2))
        again.findViewById<EditText>(R.id.search_view_input).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(0, again.flipper().displayedChild)
        // clearing them removes them for good
        recent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.search_suggested_header_clear_text).performClick()
        assertFalse(recent.texts().contains("o"))
        assertFalse((open().flipper().getChildAt(0) as RecyclerView).texts().contains(again.getString(R.string.recent_searches)))
    }
}
