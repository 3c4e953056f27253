/*
 * Signs in as mira, opens home on its explore tab, and checks that the content guide's two groups
 * become tabs, that the first page's list holds the Technology topic and the second the magazine
 * "Things That Last", and that the search bar starts SearchPhoneActivity. The server base URL is
 * written to settings before the app starts, and login finishes before home opens.
 */
package flipboard.gui.search

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ListView
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 14: home's explore tab shows the server's content guide, one page per group, and opens search. */
@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @Test
    fun exploreTabShowsTheContentGuideGroups() {
        // commit() writes synchronously, so the URL is stored before StandIn.startApp runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        val manager = FlipboardManager.instance
        manager.clearFirstLaunch()
        var result: FlipboardManager.LoginResult? = null
        // The callback only stores the result; StandIn.await polls until it is non-null.
        manager.login("mira", "readmore1", true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("login") { result })

        val home = StandIn.homeTab(2)
        val explore = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).currentView

        val tabs = explore.findViewById<TabLayout>(R.id.search_page_tabs)
        // The groups arrive from the server later, so this waits for exactly two tabs.
        StandIn.await("the content guide's groups") { tabs.tabCount.takeIf { it == 2 } }
        assertEquals(listOf("TOPICS", "MAGAZINES"), (0 until 2).map { tabs.getTabAt(it)!!.text.toString() })
        val list = explore.findViewById<ListView>(R.id.explore_tab_list_view)
        // mapNotNull skips adapter items that are not ConfigSection.
        val titles = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? ConfigSection)?.title }
        assertTrue(titles.toString(), titles.contains("Technology"))

        // the next page lists the guide's magazines; the search bar opens the search screen
        val pages = explore.findViewById<ViewPager>(R.id.search_page_pager)
        pages.currentItem = 1
        // The pager can hold several pages as children, so every child's list is searched until
        // one lists the magazine.
        StandIn.await("the magazines page") { (0 until pages.childCount).map { pages.getChildAt(it).findViewById<ListView>(R.id.explore_tab_list_view).adapter }
                .firstOrNull { a -> (0 until a.count).any { (a.getItem(it) as? ConfigSection)?.title == "Things That Last" } } }
        explore.findViewById<View>(R.id.search_page_search_bar).performClick()
        assertEquals(SearchPhoneActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
