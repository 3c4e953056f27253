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

    /** From the launcher: More on a page of the owner's magazine. */
    @Test
    fun ownerRemovesAnItemFromTheirMagazine() {
        val screen = StandIn.fromProfile("tomvale", "walkfar22", "Slow Roads")
        val section = FlipboardManager.instance.user.getSectionById(screen.intent.getStringExtra("extra_section_id"))!!
        val item = StandIn.await("the magazine's items") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }.first()
        StandIn.page(screen, item.title).findViewById<View>(R.id.section_item_page_more).performClick()
        assertTrue(rowTexts().contains(screen.getString(R.string.action_sheet_promote_to_cover)))

        clickRow(screen.getString(R.string.action_sheet_remove))
        StandIn.await("the removal") { section.items.takeIf { item !in it } }
        // the server's magazine no longer has it
        val reloaded = magazine(FlipboardManager.instance.currentUser.uid, "Slow Roads")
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

    /** From a home story's menu: save it to the read-later service, share it, report it, and ask for less of its topic. */
    @Test
    fun aReaderSavesSharesReportsAndAsksForLessOfATopic() {
        val host = signIn()
        val user = FlipboardManager.instance.user
        // a home of their own: the state the server keeps for the user (hidden stories go there too)
        user.addSection(Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false), true, true, "test", null)
        user.flushPendingState()
        StandIn.await("the read-later service") { user.readLaterService }
        val home = load(Section("auth/flipboard/coverstories", "", "Cover Stories", "flipboard", null, false))
        val item = home.items.first { it.relatedTopics.isNotEmpty() }
        val topic = item.relatedTopics.first().remoteid
        fun menu(row: String) {
            ItemOverflowMenu.showOverflowMenu(host, View(host), item, home)
            clickRow(row)
        }
        menu("Save to Reading List")
        StandIn.await("the save") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Saved to Reading List" } }

        menu(host.getString(R.string.share_button))
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(item.sourceURL, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // reported as offensive, once confirmed: hidden in the user's state on the server
        menu(host.getString(R.string.flag_inappropriate))
        clickRow(host.getString(R.string.report_content_type_offensive))
        shadowOf(Looper.getMainLooper()).idle() // the confirmation is a dialog fragment
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        user.flushPendingState()
        val uid = FlipboardManager.instance.currentUser.uid
        StandIn.await("the hidden story on the server") { URL("${StandIn.baseUrl}/v1/social/getState/$uid").readText().takeIf { it.contains(item.sourceURL) } }

        // less of the story's topic: the next load of home has none of the topic's stories
        menu(host.getString(R.string.show_less_like_this))
        clickRow(host.getString(R.string.tune_show_less))
        clickRow(host.getString(R.string.done_button))
        StandIn.await("home without the topic") { load(home).items.takeIf { items -> items.none { it.relatedTopics.any { t -> t.remoteid == topic } } } }
    }
}
