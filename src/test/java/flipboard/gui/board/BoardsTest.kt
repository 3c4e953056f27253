package flipboard.gui.board

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.MagazineTileView
import flipboard.gui.TopicTagView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 17 and 18 from the home screen the launcher opens: a topic board is created from the carousel's
 * create page and personalised from its content guide; a board the user made has a source removed from its guide and is deleted from the
 * profile tab, which shows the user, metrics, magazines and groups, and edits and moves its magazines.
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
            if (v.visibility != View.VISIBLE) return
            if (type.isInstance(v)) out.add(type.cast(v))
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(laidOut(root))
        return out
    }

    private fun texts(root: View) = views(root, TextView::class.java).map { it.text.toString() }

    /** The user's board of [rootTopic] on the server (null: the board the user made of topics of their choosing). */
    private fun board(rootTopic: String?): TocSection? =
            FlipboardManager.instance.flap.fetchAllBoards().toBlocking().first().results.firstOrNull { it.getRootTopic()?.remoteid == rootTopic }

    @Test
    fun topicBoardIsCreatedFromTheCarouselsCreatePageAndPersonalised() {
        signIn("mira", "readmore1")
        val home = home()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val adapter = pager.adapter as CarouselPagerAdapter
        StandIn.await("the favourites") { adapter.sections }
        // a finger swipes past the last favourite to the create page, which lists the server's topics
        while (pager.currentItem < adapter.createPagePosition) {
            laidOut(pager)
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 100f)
                    .forEachIndexed { i, (action, x) -> pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, 900f, 0)) }
        }
        val science = "flipboard/topic%2Fscience"
        StandIn.await("the topics") { views(adapter.createPage!!.view, TopicTagView::class.java).firstOrNull { it.text.toString() == "Science" } }.performClick()
        val created = StandIn.await("the new board") { board(science) }
        StandIn.await("the board on home") { adapter.sections?.takeIf { s -> s.any { it.remoteId == created.remoteid } } }

        // personalise from the board's screen (its tile on the profile tab): the guide's options, then the travel topic, then done
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        val screen = guideOption(home, created.title, home.getString(R.string.magazine_menu_personalize))
        val travel = StandIn.await("the topic picker") { screen.findViewById<View>(R.id.topic_customize_picker)?.let { p -> views(p, TopicTagView::class.java).firstOrNull { it.text.toString().contains("Travel", true) } } }
        travel.performClick()
        screen.findViewById<View>(R.id.topic_customize_done).performClick()
        StandIn.await("the personalised board") { board(science)?.takeIf { b -> b.subsections.any { it.remoteid == "flipboard/topic%2Ftravel" } } }
    }

    @Test
    fun ownBoardHasASourceRemovedFromItsGuideAndIsDeletedFromTheProfileGrid() {
        signIn("mira", "readmore1")
        val home = home(4)
        // a public board's tile carries no private icon
        assertEquals(View.GONE, StandIn.tile(home.window.decorView, "Morning Reads").findViewById<View>(R.id.magazine_tile_private_icon).visibility)
        val edit = home.getString(R.string.action_sheet_edit_section_format).format("Morning Reads")
        guideOption(home, "Morning Reads", edit)
        click(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.action_sheet_edit_sources))
        // the sources sheet: a tap on one removes it from the board
        val sources = StandIn.await("the sources") { ShadowDialog.getLatestDialog().window!!.decorView.takeIf { texts(it).contains("Travel") } }
        assertTrue(views(sources, TextView::class.java).first { it.text.toString() == "Travel" }.width > 0)
        click(sources, "Travel")
        StandIn.await("the removal") { board(null)?.takeIf { b -> b.subsections.map { it.remoteid } == listOf("flipboard/topic%2Fscience") } }

        // renamed from its guide ("Edit title"), the board shows its new name on its screen and in its guide
        val screen = guideOption(home, "Morning Reads", edit)
        click(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.magazine_editing_edit_title))
        val rename = StandIn.await("the title dialog") { ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog }
        views(rename.window!!.decorView, EditText::class.java).first().setText("Coffee Reads")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the new name on its screen") { StandIn.bar(screen).findViewById<TextView>(R.id.header_title).takeIf { it.text.toString() == "Coffee Reads" } }
        StandIn.bar(screen).getSectionTitleView().performClick()
        StandIn.await("the new name in its guide") { StandIn.rowTexts().takeIf { "Coffee Reads" in it } }

        tileMenu(home, "Coffee Reads", home.getString(R.string.action_sheet_edit_section_format).format("Coffee Reads"))
        click(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.action_sheet_delete_section))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the deletion") { (board(null) == null).takeIf { it } }
    }

    /** Opens the menu of the profile grid's tile [title] and picks [item]. */
    private fun tileMenu(home: FlipboardActivity, title: String, item: String) {
        var tile: View = StandIn.await("the tile") { views(home.window.decorView, TextView::class.java).firstOrNull { it.text.toString() == title } }
        while (tile !is MagazineTileView) tile = tile.parent as View
        tile.findViewById<View>(R.id.magazine_tile_options).performClick()
        pick(item)
    }

    /** Opens the board [title] from the profile grid; its bar's title opens the content guide, whose options menu (once the sources show) gives [item]. */
    private fun guideOption(home: FlipboardActivity, title: String, item: String): FlipboardActivity {
        StandIn.tile(home.window.decorView, title).performClick()
        val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible().get()
        StandIn.bar(screen).getSectionTitleView().performClick()
        StandIn.await("the guide's sources") { StandIn.rowTexts().takeIf { home.getString(R.string.add_sources_row_title) in it } }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.section_content_guide_header_options).performClick()
        pick(item)
        return screen
    }

    /** Picks [item] from the menu just opened. */
    private fun pick(item: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val row = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title.toString() == item }
        menu.performItemClick(null, row, menu.adapter.getItemId(row))
    }

    /** Clicks the clickable view holding the text [text] under [root]. */
    private fun click(root: View, text: String) {
        var view: View = views(root, TextView::class.java).first { it.text.toString() == text }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    @Test
    fun profileShowsMetricsMagazinesAndGroupsAndEditsAndMovesHoldAfterARestart() {
        signIn("mira", "readmore1")
        var home = home(4)
        val groups = home.getString(R.string.profile_metric_groups_singular)
        val shown = StandIn.await("the profile") {
            texts(home.window.decorView).takeIf { it.contains("Things That Last") && it.contains("Small Wonders") && it.contains(groups) }
        }
        assertTrue(shown.toString(), shown.contains("Mira Holt"))
        assertEquals("1", shown[shown.indexOf(groups) - 1])
        click(home.window.decorView, groups)
        StandIn.await("the groups tab") { texts(home.window.decorView).takeIf { it.contains("Weekend Makers") && !it.contains("Small Wonders") } }
        click(home.window.decorView, home.getString(R.string.profile_metric_magazines_plural))

        // the tile's menu: rename the magazine (the owner's edit menu), then move it to the top
        tileMenu(home, "Small Wonders", home.getString(R.string.action_sheet_edit_section_format).format("Small Wonders"))
        click(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.magazine_editing_edit_title))
        shadowOf(Looper.getMainLooper()).idle()
        val rename = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        views(rename.window!!.decorView, EditText::class.java).first().setText("Small Wonders Daily")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val magazines = { FlipboardManager.instance.flapClient2.client.getUserMagazines(FlipboardManager.instance.currentUser.uid).toBlocking().first().magazines.map { it.title } }
        StandIn.await("the new title") { magazines().takeIf { it.contains("Small Wonders Daily") } }
        tileMenu(home, "Small Wonders Daily", home.getString(R.string.action_sheet_move_to_top))
        StandIn.await("the move") { magazines().takeIf { it.first() == "Small Wonders Daily" } }

        // after a restart (a fresh session from the server) the profile shows both
        home.finish()
        FlipboardManager.instance.switchUser(UserSessionManager("0"))
        signIn("mira", "readmore1")
        home = home(4)
        StandIn.await("the profile again") { texts(home.window.decorView).takeIf { it.indexOf("Small Wonders Daily") in 0 until it.indexOf("Things That Last") } }
    }
}
