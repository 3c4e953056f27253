/*
 * Signs a user in before each test and waits for their magazines, then has ShareActivity receive a
 * plain-text send intent built by share(). One test finds a magazine's title in the share sheet
 * with find(), taps its row, waits for the activity to finish, then reloads that magazine from the
 * server and checks it holds the text's first link. The other checks that text without a link ends
 * the activity with no sheet shown.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 25: another app shares a text with a link; a signed-in user flips it into a magazine from the share sheet. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @Before
    fun signIn() {
        StandIn.connect()
        FlipboardManager.instance.clearFirstLaunch()
        StandIn.signIn("mira", "readmore1")
        // The sheet's rows are these magazines, so the test waits until the list is non-empty.
        StandIn.await("mira's magazines") { FlipboardManager.instance.user.allMagazines.takeIf { it.isNotEmpty() } }
    }

    private fun share(text: String) = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()

    /**
     * Depth-first in child order; the first TextView whose text matches exactly wins, and null
     * means none matched.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), text) }.firstOrNull() }

    @Test
    fun aSharedLinkIsFlippedIntoAMagazine() {
        val activity = share("Worth a read: https://example.com/share-story and https://example.com/other")
        val sheet = activity.bottomSheetLayout
        // sheetView can be null until the sheet opens, so the lookup repeats until it exists and
        // holds the title.
        val row = StandIn.await("the share sheet's magazines") { sheet.sheetView?.let { find(it, "Things That Last") } }
        assertNotNull(sheet.sheetView!!.background) // the list reads on its own background, not on the dimmed screen
        (row.parent as View).performClick()
        StandIn.await("the sheet to close the share") { activity.isFinishing.takeIf { it } }
        // the magazine, loaded again from the server, holds the shared story
        val magazine = FlipboardManager.instance.user.allMagazines.first { it.title == "Things That Last" }
        // A fresh Section object, so the items checked come from this refresh.
        val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
        FeedRefresher.refreshSectionWithLimit(section, true)
        // Waits for loading to end as well, so a partial list is not read.
        StandIn.await("the magazine's items") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }
        assertTrue(section.items.any { it.sourceURL == "https://example.com/share-story" })
    }

    @Test
    fun textWithoutALinkIsRefused() {
        val activity = share("no link here")
        assertTrue(activity.isFinishing)
        assertFalse(activity.bottomSheetLayout.isSheetShowing)
    }
}
