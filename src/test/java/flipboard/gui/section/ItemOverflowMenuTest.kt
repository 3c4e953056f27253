package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.MagazinesTest
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Job 12: the overflow menu of an item, with the rows its section and user allow. */
@RunWith(RobolectricTestRunner::class)
class ItemOverflowMenuTest {
    private fun signIn(): FlipboardActivity {
        // the server is named before the app starts, as the sign-in tests do
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        var done = false
        FlipboardManager.instance.login("tomvale", "walkfar22", true) { _, _, _ -> done = true }
        StandIn.await("sign-in") { done.takeIf { it } }
        return Robolectric.buildActivity(MagazinesTest.Host::class.java).setup().get()
    }

    /** The section of the magazine [title] of [owner] (a user id), loaded from the server. */
    private fun magazine(owner: String, title: String): Section {
        val magazine = FlipboardManager.instance.flapClient2.client.getUserMagazines(owner).toBlocking().first().magazines.first { it.title == title }
        val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
        section.meta.magazineTarget = magazine.magazineTarget
        FeedRefresher.refreshSectionWithLimit(section, true)
        StandIn.await("the magazine's items") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }
        return section
    }

    private fun rowTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return out
    }

    private fun clickRow(text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        var view = find(ShadowDialog.getLatestDialog().window!!.decorView) ?: throw AssertionError("no row $text")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    @Test
    fun ownerRemovesAnItemFromTheirMagazine() {
        val host = signIn()
        val section = magazine(FlipboardManager.instance.currentUser.uid, "Slow Roads")
        val item = section.items.first()
        ItemOverflowMenu.showOverflowMenu(host, View(host), item, section)
        assertTrue(rowTexts().contains(host.getString(R.string.action_sheet_promote_to_cover)))

        clickRow(host.getString(R.string.action_sheet_remove))
        StandIn.await("the removal") { section.items.takeIf { item !in it } }
        // the server's magazine no longer has it
        val reloaded = magazine(FlipboardManager.instance.currentUser.uid, "Slow Roads")
        assertFalse(reloaded.items.any { it.id == item.id })
    }

    @Test
    fun readersOfATopicCanReportAndTuneButNotRemove() {
        val host = signIn()
        val section = Section("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false)
        FeedRefresher.refreshSectionWithLimit(section, true)
        StandIn.await("the topic's items") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }
        ItemOverflowMenu.showOverflowMenu(host, View(host), section.items.first(), section)
        val rows = rowTexts()
        assertTrue(rows.containsAll(listOf(host.getString(R.string.flag_inappropriate), host.getString(R.string.show_less_like_this))))
        assertFalse(rows.contains(host.getString(R.string.action_sheet_remove)))
        assertFalse(rows.contains(host.getString(R.string.action_sheet_promote_to_cover)))
    }
}
