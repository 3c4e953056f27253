/*
 * Drives the app under Robolectric from a launcher intent to the home carousel, signed in as mira
 * against the server at StandIn.baseUrl, and checks favourites, the following grid and the
 * edit-home sheet. Before each test, signIn logs in and resets the server's favourites to tech
 * then food. home() replays the start, building HomeCarouselActivity from the intent
 * LaunchActivity starts. The helpers following, tileMenu, confirm and drag turn gestures into view
 * calls and touch events, idling the main looper so posted work runs before assertions.
 * StandIn.await waits for its block to give a non-null value and returns it, which is how server
 * results are awaited.
 */
package flipboard.gui.home

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ViewFlipper
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.personal.TocGridTile
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 6-8 (job 9, the tablet start, is TabletTocTest): a signed-in user with favourites starts the app and reaches home, on the first. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The tests compare these two by remoteId; where a fresh Section is needed, one is built from
     * a remoteId and title.
     */
    private val tech = Section("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false)
    private val food = Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false)

    @Before
    fun signIn() {
        // commit() writes the setting synchronously, so the base URL is stored before startApp
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        val manager = FlipboardManager.instance
        manager.clearFirstLaunch()
        var result: FlipboardManager.LoginResult? = null
        // The callback fills result from its second argument; await waits for it to be set, and
        // the assertion fails on any value but SUCCEEDED.
        manager.login("mira", "readmore1", true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("login") { result })
        FavoritesManager.clearCache()
        // the server keeps its favourites across the tests of this class: start each from [tech, food]
        FavoritesManager.loadFavorites().toBlocking().last().takeIf { it.isNotEmpty() }?.let { FavoritesManager.removeFavorites(it, "test").toBlocking().last() }
        // Added one after the other, so the favourites read back as tech then food; the first test
        // expects them at positions 0 and 1.
        listOf(tech, food).forEach { FavoritesManager.addFavorite2(it, "test").toBlocking().last() }
    }

    /** LaunchActivity -> HomeCarouselActivity, as the app starts. */
    private fun home(): HomeCarouselActivity {
        // A MAIN intent with the LAUNCHER category, as the launcher sends; the started intent must
        // name HomeCarouselActivity before that activity is built from it.
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, main).setup().get()
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
    }

    @Test
    fun homeShowsTheFavouritesFlipsBetweenThemAndTheBottomNavSwitchesTabs() {
        // nothing cached, on a phone up for over 15 minutes: home loads and syncs the favourites as it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        // Cleared after the clock has moved on, so home opens with nothing cached and must fetch
        // the favourites.
        FavoritesManager.clearCache()
        val activity = home()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val adapter = pager.adapter as CarouselPagerAdapter
        // The adapter may list more than the two favourites, so the wait needs at least two and
        // the check reads the first two.
        StandIn.await("the favourites") { adapter.sections?.takeIf { it.size >= 2 } }
        assertEquals(listOf(tech.remoteId, food.remoteId), adapter.sections!!.take(2).map { it.remoteId })
        // Lets posted page setup finish before the current page is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pager.currentItem)

        // The pager needs an exact size and a layout pass before touch events can move it; 1080 is
        // the page width the swipe is judged against.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 1800)
        // a finger swipes from right to left: the next favourite shows its items from the server
        val t = SystemClock.uptimeMillis()
        // One DOWN, two MOVEs and an UP at y 900, 20 ms apart: x goes 1000, 700, 300, 100, a
        // 900-pixel leftward drag in 60 ms, which moves the pager from page 0 to page 1.
        listOf(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 100f)
                .forEachIndexed { i, (action, x) -> pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, 900f, 0)) }
        assertEquals(1, pager.currentItem)
        // the current page's presenter (the one made active) is food's
        assertEquals(food.remoteId, adapter.presenterAt(adapter.currentPosition)!!.section.remoteId)
        // Food's items come from the server, so the title in its flip view's current page is
        // awaited.
        val page = StandIn.await("food's first item") { adapter.presenterAt(1)?.getFlipView()?.currentView?.findViewById<android.widget.TextView>(R.id.section_item_page_title) }
        assertEquals("Bread with four ingredients", page.text.toString())

        val flipper = activity.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val tabs = activity.findViewById<android.view.ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        assertEquals(5, tabs.childCount)
        // the selected tab alone shows its underline
        val underlined = { (0 until 5).filter { tabs.getChildAt(it).findViewById<View>(R.id.bottom_nav_view_bottom_line).visibility == View.VISIBLE } }
        assertEquals(listOf(0), underlined())
        // Tab 1 is the following tab, the same child following() clicks.
        tabs.getChildAt(1).performClick()
        assertEquals(1, flipper.displayedChild)
        assertEquals(listOf(1), underlined())
        assertEquals("bottom_nav_page_toc", activity.pageName)
        // back from another tab returns to home
        activity.onBackPressed()
        // Back from tab 1 returns to tab 0 without leaving the activity.
        assertEquals(0, flipper.displayedChild)
    }

    @Test
    fun followingGridSearchesAndUnfollowsFromATileMenu() {
        val user = FlipboardManager.instance.user
        // Following these as well as Tom Vale, whom mira follows, gives the grid its three tiles.
        listOf(tech, food).forEach { user.addSection(Section(it.remoteId, "topic", it.title, "flipboard", null, false), true, true, "test", null) }
        val (following, grid) = following(3) // and Tom Vale, whom mira follows
        assertNotNull(following.findViewById<ImageView>(R.id.toc_filter_button).drawable)
        assertEquals("Filter" to "Search", following.findViewById<ImageView>(R.id.toc_filter_button).contentDescription to following.findViewById<EditText>(R.id.toc_search_bar).hint)
        // The search narrows the three tiles to one, and that one must be food.
        following.findViewById<EditText>(R.id.toc_search_bar).setText("foo")
        StandIn.await("the search") { grid.adapter!!.itemCount.takeIf { it == 1 } }
        // measure(0, 0) uses unspecified specs; the layout over 1080 by 4000 creates view holders
        // so the lookups below are non-null.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 4000)
        val tile = grid.findViewHolderForAdapterPosition(0)!!.itemView as TocGridTile
        assertEquals(food.remoteId, tile.section!!.remoteId)
        val menu = tileMenu(tile)
        val unfollow = menu.itemTitled(R.string.unfollow_button)
        // performItemClick with a null view acts as a tap on that row of the popup's list.
        menu.performItemClick(null, unfollow, menu.adapter.getItemId(unfollow))
        confirm()
        // The grid still filters by "foo", so after the unfollow it holds no tiles and food is
        // gone from the user's sections.
        StandIn.await("the unfollow") { true.takeIf { user.sections.none { it.remoteId == food.remoteId } && grid.adapter!!.itemCount == 0 } }
    }

    @Test
    fun theLastFollowedSectionCannotBeUnfollowed() {
        val user = FlipboardManager.instance.user
        // Removes every followed section, so adding tech leaves exactly one tile.
        user.sections.toList().forEach { user.removeSection(it) } // cover stories stay
        user.addSection(Section(tech.remoteId, "topic", tech.title, "flipboard", null, false), true, true, "test", null)
        val grid = following(1).second
        grid.measure(0, 0); grid.layout(0, 0, 1080, 4000)
        val menu = tileMenu(grid.findViewHolderForAdapterPosition(0)!!.itemView)
        // The item is still listed but disabled, since tech is the only followed section.
        assertFalse((menu.adapter.getItem(menu.itemTitled(R.string.unfollow_button)) as MenuItem).isEnabled)
    }

    @Test
    fun addingToAFullHomeFromATileMenuShowsTheFavouritesFullAlert() {
        val user = FlipboardManager.instance.user
        listOf(tech, food).forEach { user.addSection(Section(it.remoteId, "topic", it.title, "flipboard", null, false), true, true, "test", null) }
        // the server takes 12 favourites: food makes way for others that fill home up
        FavoritesManager.removeFavorites(listOf(FavoritesManager.findSection(food.remoteId)!!), "test").toBlocking().last()
        val current = FavoritesManager.loadFavorites().toBlocking().last().size
        // Fills the favourites up to 12: if food's removal left one, this adds Fill 1 through Fill
        // 11, twelve in all.
        FavoritesManager.addFavorites((current until 12).map { Section("flipboard/topic%2Ffill$it", "topic", "Fill $it", "flipboard", null, false) }, "test").toBlocking().last()
        val grid = following(3).second
        grid.measure(0, 0); grid.layout(0, 0, 1080, 4000)
        // The tiles' order is not assumed; food's tile is found among the three by remoteId.
        val tile = (0 until 3).map { grid.findViewHolderForAdapterPosition(it)!!.itemView as TocGridTile }.first { it.section!!.remoteId == food.remoteId }
        val menu = tileMenu(tile)
        val add = menu.itemTitled(R.string.action_sheet_add_to_home)
        menu.performItemClick(null, add, menu.adapter.getItemId(add))
        val title = RuntimeEnvironment.getApplication().getString(R.string.favorites_full_alert_title)
        // Adding to home with twelve favourites already stored is expected to show the alert,
        // found by its title among the row texts.
        StandIn.await("the favourites-full alert") { StandIn.rowTexts().takeIf { it.contains(title) } }
    }

    /** Starts home, opens the following tab and waits for its grid to show [count] tiles. */
    private fun following(count: Int): Pair<View, RecyclerView> {
        val activity = home()
        // Child 1 of the bottom nav is the following tab; its page is child 1 of the view flipper.
        activity.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        val following = activity.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).getChildAt(1)
        val grid = following.findViewById<RecyclerView>(R.id.toc_recyclerview)
        StandIn.await("the followed sections") { grid.adapter!!.itemCount.takeIf { it == count } }
        return following to grid
    }

    @Test
    fun editHomeReordersAndRemovesFavouritesAndTheyStaySoAfterARestart() {
        val science = Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)
        FavoritesManager.addFavorite2(science, "test").toBlocking().last()
        var activity = home()
        activity.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
        // Four rows: the cover stories' row plus tech, food and science.
        StandIn.await("the favourites in the sheet") { list.adapter!!.itemCount.takeIf { it == 4 } }
        StandIn.await("the cover stories' row and the count") { StandIn.rowTexts().takeIf { "Cover Stories" in it && "3 of 12" in it } }
        // row 0 is cover stories; science (row 3) is dragged by its handle above food (row 2)
        drag(list, 3, 2)
        val ids = { FavoritesManager.loadFavorites().toBlocking().last().map { it.remoteId } }
        StandIn.await("the move") { true.takeIf { ids() == listOf(tech, science, food).map { it.remoteId } } }
        // Row 1 is tech; removing it leaves science and food, so the sheet drops to three rows.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.favorites_remove_icon).performClick()
        confirm()
        StandIn.await("the removal") { list.adapter!!.itemCount.takeIf { it == 3 } }
        // a restart without the stored favourites loads them from the server in the new order
        FavoritesManager.clearCache()
        activity.finish()
        activity = home()
        val adapter = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as CarouselPagerAdapter
        StandIn.await("the favourites") { adapter.sections?.takeIf { it.size >= 2 } }
        // Cover stories are filtered out by id, so only the two remaining favourites and their
        // order are compared.
        assertEquals(listOf(science, food).map { it.remoteId }, adapter.sections!!.map { it.remoteId }.filter { it != "auth/flipboard/coverstories" })
        // a cold restart (the session read back from the database): edit home still names the cover stories
        FlipboardManager.instance.switchUser(UserSessionManager(FlipboardManager.instance.currentUser.uid))
        home().findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        StandIn.await("the cover stories' row") { StandIn.rowTexts().takeIf { "Cover Stories" in it } }
    }

    /** Drags row [from] of [list] by its handle onto row [to], with the touch events of a finger. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val row = list.findViewHolderForAdapterPosition(from)!!.itemView
        val handle = row.findViewById<View>(R.id.favorites_reorder_icon)
        val x = row.left + handle.left + handle.width / 2f
        var y = row.top + handle.top + handle.height / 2f
        // The move totals 1.2 rows split over four steps; five MOVEs cover 1.5 rows. From 3 to 2
        // with 100-pixel rows, each step is -30 and the handle ends 150 pixels higher.
        val step = (to - from) * row.height * 1.2f / 4
        // Every event shares down time 0 and takes the current y, so the MOVEs follow the handle
        // as y changes.
        fun send(action: Int) = list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN)
        // Idling after each move lets the list react to the drag before the next event.
        repeat(5) { y += step; send(MotionEvent.ACTION_MOVE); looper.idle() }
        send(MotionEvent.ACTION_UP)
        // Lets the drop animation and the favourites update it starts run before the caller checks
        // the order.
        looper.idleFor(Duration.ofSeconds(1))
    }

    /** Opens [tile]'s menu: a support PopupMenu, which lists its items in a ListView of a framework PopupWindow. */
    private fun tileMenu(tile: View): ListView {
        tile.findViewById<View>(R.id.toc_grid_tile_options).performClick()
        // The popup shows on a posted step, so the looper is idled before the window is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    }

    /**
     * Gives the index of the first menu item with that string's title; first() throws if none
     * matches.
     */
    private fun ListView.itemTitled(title: Int) = (0 until adapter.count).first { (adapter.getItem(it) as MenuItem).title == context.getString(title) }

    /** Presses the positive button of the confirmation dialog just opened. */
    private fun confirm() {
        // The dialog opened by the preceding click exists only after the looper runs, so
        // getLatestDialog must come after this idle.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
