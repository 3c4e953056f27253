package flipboard.gui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ViewFlipper
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 6-8: a signed-in user with favourites starts the app and reaches home. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val tech = Section("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false)
    private val food = Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false)

    @Before
    fun signIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        val manager = FlipboardManager.instance
        manager.clearFirstLaunch()
        var result: FlipboardManager.LoginResult? = null
        manager.login("mira", "readmore1", true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("login") { result })
        FavoritesManager.clearCache()
        val have = FavoritesManager.loadFavorites().toBlocking().last().map { it.remoteId }
        listOf(tech, food).filter { it.remoteId !in have }.forEach { FavoritesManager.addFavorite2(it, "test").toBlocking().last() }
    }

    /** LaunchActivity -> HomeCarouselActivity, as the app starts. */
    private fun home(): HomeCarouselActivity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, main).setup().get()
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
    }

    @Test
    fun homeShowsTheFavouritesAndTheBottomNavSwitchesTabs() {
        val activity = home()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val adapter = pager.adapter as CarouselPagerAdapter
        StandIn.await("the favourites") { adapter.sections?.takeIf { it.size >= 2 } }
        assertEquals(listOf(tech.remoteId, food.remoteId), adapter.sections!!.take(2).map { it.remoteId })

        val flipper = activity.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val tabs = activity.findViewById<android.view.ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        assertEquals(5, tabs.childCount)
        tabs.getChildAt(1).performClick()
        assertEquals(1, flipper.displayedChild)
        assertEquals("bottom_nav_page_toc", activity.pageName)
        // back from another tab returns to home
        activity.onBackPressed()
        assertEquals(0, flipper.displayedChild)
    }
}
