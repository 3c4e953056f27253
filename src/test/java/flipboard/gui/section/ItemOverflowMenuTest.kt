package flipboard.gui.section

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.Host
import flipboard.testing.StandIn
import flipboard.testing.StandIn.clickRow
import flipboard.testing.StandIn.rowTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Job 12: the overflow menu of an item, with the rows its section and user allow. */
@RunWith(RobolectricTestRunner::class)
class ItemOverflowMenuTest {
    private fun signIn(): FlipboardActivity {
        StandIn.connect()
        StandIn.signIn("tomvale", "walkfar22")
        return Robolectric.buildActivity(Host::class.java).setup().get()
    }

    /** [section] loaded (again) from the server. */
    private fun load(section: Section): Section {
        FeedRefresher.refreshSectionWithLimit(section, true)
        StandIn.await("the items of ${section.remoteId}") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }
        return section
    }

    /** The section of the magazine [title] of [owner] (a user id), loaded from the server. */
    private fun magazine(owner: String, title: String): Section {
        val magazine = FlipboardManager.instance.flapClient2.client.getUserMagazines(owner).toBlocking().first().magazines.first { it.title == title }
        val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
        section.meta.magazineTarget = magazine.magazineTarget
        return load(section)
    }

    /** From the launcher: More on a page of the owner's magazine, whose last page is an ad. */
    @Test
    fun ownerRemovesAnItemFromTheirMagazine() {
        val screen = StandIn.fromProfile("rosa", "bakebread", "Kitchen Basics")
        val section = FlipboardManager.instance.user.getSectionById(screen.intent.getStringExtra("extra_section_id"))!!
        val item = StandIn.await("the magazine's items") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }.first()
        val flips = screen.findViewById<flipboard.flip.FlipView>(R.id.section_flip_view)
        fun ads() = (0 until flips.childCount).filter { flips.getChildAt(it) is com.google.android.gms.ads.formats.UnifiedNativeAdView }
        flips.flipTo(StandIn.await("the first ad") { ads().firstOrNull() }, false)
        StandIn.await("an ad after the last story") { ads().takeIf { it.size == 2 && it.last() == section.items.size + 1 } }
        StandIn.page(screen, item.title).findViewById<View>(R.id.section_item_page_more).performClick()
        assertTrue(rowTexts().containsAll(listOf(R.string.action_sheet_promote_to_cover, R.string.like_button, R.string.add_button).map { screen.getString(it) }))

        clickRow(screen.getString(R.string.action_sheet_remove))
        StandIn.await("the removal") { section.items.takeIf { item !in it } }
        StandIn.await("its page gone") { StandIn.views(screen.window.decorView).none { it.id == R.id.section_item_page_title && (it as android.widget.TextView).text == item.title }.takeIf { it } }
        assertEquals(listOf(2, section.items.size + 1), ads())
        // the server's magazine no longer has it
        val reloaded = magazine(FlipboardManager.instance.currentUser.uid, "Kitchen Basics")
        assertFalse(reloaded.items.any { it.id == item.id })
    }

    @Test
    fun readersOfATopicCanReportAndTuneButNotRemove() {
        val host = signIn()
        val section = load(Section("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false))
        ItemOverflowMenu.showOverflowMenu(host, View(host), section.items.first(), section)
        val rows = rowTexts()
        assertTrue(rows.containsAll(listOf(host.getString(R.string.flag_inappropriate), host.getString(R.string.show_less_like_this))))
        assertFalse(rows.contains(host.getString(R.string.action_sheet_remove)))
        assertFalse(rows.contains(host.getString(R.string.action_sheet_promote_to_cover)))
    }

    /**
     * From the launcher, rosa (who follows nothing) on explore's Science page: saves a story to her read-later service,
     * shares one, asks for less of the topic and reports one (it leaves the page, and is hidden on the server once she
     * follows the topic), each from its row's menu.
     */
    @Test
    fun aReaderSavesSharesReportsAndAsksForLessOfATopic() {
        val screen = StandIn.fromExplore("rosa", "bakebread", "Science")
        val user = FlipboardManager.instance.user
        fun list() = StandIn.views(screen.window.decorView).filterIsInstance<android.support.v7.widget.RecyclerView>().first()
        fun menu(title: String, row: String) {
            val view = StandIn.row(screen, title)
            list().scrollToPosition(0)
            view.findViewById<View>(R.id.package_item_post_overflow).performClick()
            clickRow(row)
        }
        StandIn.await("the read-later service") { user.readLaterService }
        menu("Octopuses dream in colour, study suggests", "Save to Reading List")
        StandIn.await("the save") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Saved to Reading List" } }

        menu("Why ice is slippery", screen.getString(R.string.share_button))
        val chooser = shadowOf(screen).nextStartedActivity
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("labnotes.example"))

        // less of the story's topic: the next load of home has none of the topic's stories
        menu("A comet that visits every 70 years", screen.getString(R.string.show_less_like_this))
        clickRow(screen.getString(R.string.tune_show_less))
        clickRow(screen.getString(R.string.done_button))
        val home = Section("auth/flipboard/coverstories", "", "Cover Stories", "flipboard", null, false)
        StandIn.await("home without the topic") { load(home).items.takeIf { items -> items.none { it.relatedTopics.any { t -> t.remoteid.contains("science") } } } }

        // reported as offensive, once confirmed: its row leaves the page; once she follows the topic (from then on the
        // server keeps her state), it is hidden in her state on the server
        menu("The oldest tree in the valley", screen.getString(R.string.flag_inappropriate))
        clickRow(screen.getString(R.string.report_content_type_offensive))
        shadowOf(Looper.getMainLooper()).idle() // the confirmation is a dialog fragment
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the row gone") { (list().adapter as flipboard.ads.PackageFeedAdapter).itemsSnapshot.none { (it as? flipboard.ads.FeedItemRow<*>)?.item?.legacyItem?.title == "The oldest tree in the valley" }.takeIf { it } }
        // the page still follows its section: a pull on it ends
        val refresh = StandIn.views(screen.window.decorView).filterIsInstance<flipboard.gui.ActivePageRecyclerViewWrapper>().single().swipeRefreshLayout
        refresh.isRefreshing = true
        StandIn.pull(refresh)
        StandIn.await("the pull's end") { true.takeIf { !refresh.isRefreshing } }
        list().run { measure(0, 0); layout(0, 0, 1080, 1920) }
        StandIn.views(screen.window.decorView).filterIsInstance<flipboard.gui.FollowButton>().first().findViewById<View>(R.id.follow_button_internal).performClick()
        val uid = FlipboardManager.instance.currentUser.uid
        user.flushPendingState() // once: each call starts its short wait anew
        StandIn.await("the hidden story on the server") { URL("${StandIn.baseUrl}/v1/social/getState/$uid").readText().takeIf { it.contains("hiddenURLs\":[\"${StandIn.baseUrl}/story/naturejournal.example/the-oldest-tree") } }
    }
}
