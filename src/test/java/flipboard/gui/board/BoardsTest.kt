package flipboard.gui.board

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.TopicTagView
import flipboard.io.FavoritesManager
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 17 and 18 from the home screen the launcher opens: a topic board is created from the carousel,
 * personalised and deleted; the profile tab shows the user and their magazines.
 */
@RunWith(RobolectricTestRunner::class)
class BoardsTest {
    private fun signIn(name: String, password: String) {
        StandIn.connect()
        var done = false
        FlipboardManager.instance.login(name, password, true) { _, _, _ -> done = true }
        StandIn.await("sign-in") { done.takeIf { it } }
        FlipboardManager.instance.clearFirstLaunch()
    }

    /** The launcher's start, then the home screen it opens (on the given bottom-nav page). */
    private fun home(page: Int = 0): FlipboardActivity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, main).setup().get()
        val intent = shadowOf(launch).nextStartedActivity.putExtra("extra_target_page_index", page)
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
    }

    private fun laidOut(root: View): View {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        return root
    }

    private fun <T : View> views(root: View, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v) && v.visibility == View.VISIBLE) out.add(type.cast(v))
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(laidOut(root))
        return out
    }

    private fun texts(root: View) = views(root, TextView::class.java).map { it.text.toString() }

    private fun board(rootTopic: String): TocSection? =
            FlipboardManager.instance.flap.fetchAllBoards().toBlocking().first().results.firstOrNull { it.getRootTopic()?.remoteid == rootTopic }

    @Test
    fun topicBoardIsCreatedPersonalisedAndDeleted() {
        signIn("mira", "readmore1")
        val home = home()
        val adapter = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as CarouselPagerAdapter
        val science = "flipboard/topic%2Fscience"
        adapter.topicSelectedAction(TopicInfo().apply { remoteid = science; title = "Science"; feedType = "topic" })
        val created = StandIn.await("the new board") { board(science) }
        val section = Section(created)
        StandIn.await("the board on home") { FavoritesManager.isFavorite(section).takeIf { it } }

        // personalise: add the travel topic from the picker, then done
        showSectionSheet(home, section, UsageEvent.MethodEventData.overflow_menu, "test")
        val decor = home.window.decorView
        val travel = StandIn.await("the topic picker") { views(decor, TopicTagView::class.java).firstOrNull { it.text.toString().contains("Travel", true) } }
        travel.performClick()
        home.findViewById<View>(R.id.topic_customize_done).performClick()
        StandIn.await("the personalised board") { board(science)?.takeIf { b -> b.subsections.any { it.remoteid == "flipboard/topic%2Ftravel" } } }

        // delete, after the confirmation
        showDeleteSectionDialog(section, home, section.boardId, UsageEvent.MethodEventData.overflow_menu, "test")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the deletion") { (board(science) == null).takeIf { it } }
    }

    @Test
    fun profileTabShowsTheUserAndTheirMagazines() {
        signIn("mira", "readmore1")
        val home = home(4)
        val shown = StandIn.await("the profile") {
            texts(home.window.decorView).takeIf { it.contains("Things That Last") && it.contains("Small Wonders") }
        }
        assertTrue(shown.toString(), shown.contains("Mira Holt"))
    }
}
