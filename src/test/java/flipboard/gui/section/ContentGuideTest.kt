/*
 * Drives the section content guide sheet under Robolectric against the server that StandIn
 * connects to, for a board, the user's own magazine and a profile. Each test signs in through
 * signIn, builds or loads a section and opens the guide, either from the section screen's title or
 * directly with SectionContentGuide.show. It then reads the visible texts of the latest dialog
 * with texts, polling through StandIn.await until the asynchronously loaded rows appear. The board
 * test also reads the board back from the server through board after each edit, so every change is
 * confirmed both on screen and remotely.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.ads.ActionBarView
import flipboard.app.R
import flipboard.model.TocSection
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
import org.robolectric.shadows.ShadowDialog

/**
 * Job 14: the content guide of a board, opened from its screen, lists its sources, removes one and adds one on the server; that of
 * the user's own magazine offers editing and adding contributors; that of a profile lists its
 * magazines.
 */
@RunWith(RobolectricTestRunner::class)
class ContentGuideTest {
    /**
     * Connects first, then signs in, then builds a host activity through Robolectric's full setup
     * lifecycle. The activity is the context for getString and the screen that starts others.
     */
    private fun signIn(): FlipboardActivity {
        StandIn.connect()
        StandIn.signIn("mira", "readmore1")
        return Robolectric.buildActivity(flipboard.testing.Host::class.java).setup().get()
    }

    /** The texts of the guide's sheet, laid out as on a phone. */
    private fun texts(root: View = ShadowDialog.getLatestDialog().window!!.decorView): List<String> {
        // Measures and lays out the root at exactly 1080 by 1920 pixels before walking, so the
        // walk sees the tree as a phone-sized layout produces it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val out = ArrayList<String>()
        fun walk(v: View) {
            // Only VISIBLE TextViews are collected, but the walk still descends into groups that
            // are not visible, depth-first in child order.
            if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return out
    }

    /**
     * Reads the board fresh from the server on each call, blocking on the first emission. It
     * returns null when results is empty, which lets await keep polling.
     */
    private fun board(id: String): TocSection? =
            FlipboardManager.instance.flapClient2.client.getBoardInfo(id).toBlocking().first().results.firstOrNull()

    @Test
    fun boardSourcesAreListedAndRemoved() {
        val host = signIn()
        val client = FlipboardManager.instance.flapClient2.client
        val topic = "flipboard/topic%2Fscience"
        // The science topic is both the board's curated topic and its only source, so the guide
        // shows exactly one source row, titled as toc.subsections says.
        val toc = client.createBoard("Rides", topic, listOf(topic)).toBlocking().first().results.first()
        // Registers the section with the user so that its sectionId can be passed to
        // SectionActivity.createIntent.
        val section = FlipboardManager.instance.user.addSection(Section(toc), false, false, null, "test")

        // the board's screen (a package page, as its curated topic) opens the guide from its title
        FeedRefresher.refresh(section, false, 0)
        // Waits for items before building the screen, so the activity starts with a loaded feed.
        StandIn.await("the board's items") { section.items.takeIf { it.isNotEmpty() } }
        val screen = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(host, section.sectionId, "test", -1, false)).setup().get()
        // Depth-first search for the first ActionBarView in the tree; it returns null until the
        // screen has built one, so await retries.
        fun bar(v: View): ActionBarView? = v as? ActionBarView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { bar(g.getChildAt(it)) } }
        StandIn.await("the title") { bar(screen.window.decorView) }.getSectionTitleView().performClick()
        // Polls until the source header text is present, then checks the add row and the single
        // source title in that same snapshot.
        val rows = StandIn.await("the board's sources") { texts().takeIf { it.contains(host.getString(R.string.source_magazines_title)) } }
        assertTrue(rows.contains(host.getString(R.string.add_sources_row_title)))
        val sourceTitle = toc.subsections.first().title
        assertTrue(rows.contains(sourceTitle))
        // (edits show a progress dialog over the guide's sheet)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView

        // the source's dismiss icon removes it from the board on the server and rebuilds the list
        fun dismissIcon(x: View): View? = if (x.id == R.id.section_content_guide_row_action && x.visibility == View.VISIBLE) x
                else (x as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { dismissIcon(g.getChildAt(it)) }.firstOrNull() }
        // With one source, the first visible row action found is that source's dismiss icon; the
        // !! fails the test if none is shown.
        dismissIcon(sheet)!!.performClick()
        // The removal counts only when the server returns the board with no subsections.
        StandIn.await("the removal") { board(toc.boardId)?.takeIf { it.subsections.isEmpty() } }
        // Reads the saved sheet rather than the latest dialog, waiting until the source title is
        // gone while the add row remains.
        StandIn.await("the rebuilt list") { texts(sheet).takeIf { !it.contains(sourceTitle) && it.contains(host.getString(R.string.add_sources_row_title)) } }
        // With no sources left, the source header is expected to disappear.
        assertFalse(texts(sheet).contains(host.getString(R.string.source_magazines_title)))

        // the add row lists the sections the user follows; the one picked joins the board on the server
        val picked = FlipboardManager.instance.user.addSection(Section("flipboard/topic%2Fdesign", "topic", "Design", "flipboard", null, false), false, false, null, "test")
        // Each poll calls texts first to lay the sheet out again, then looks for a shown TextView
        // with exactly this text. It then climbs to the nearest clickable ancestor, because the
        // row's text view need not be clickable itself.
        fun tap(text: String) {
            fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            var v = StandIn.await(text) { texts(sheet); find(sheet)?.takeIf { it.isShown } }
            while (!v.isClickable) v = v.parent as View
            v.performClick()
        }
        tap(host.getString(R.string.add_sources_row_title))
        tap(picked.title)
        // singleOrNull needs exactly one subsection with the picked remote id, so await keeps
        // polling if the source is missing or added twice.
        StandIn.await("the addition") { board(toc.boardId)?.subsections?.singleOrNull { it.remoteid == picked.remoteId } }
    }

    @Test
    fun ownMagazineOffersContributorEditing() {
        val host = signIn()
        val user = FlipboardManager.instance.currentUser
        val magazine = FlipboardManager.instance.flapClient2.client.getUserMagazines(user.uid).toBlocking().first().magazines.first()
        val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
        FeedRefresher.refreshSectionWithLimit(section, true)
        // The guide is opened only once meta.authorUserId is set, since await treats null as not
        // ready.
        StandIn.await("the magazine's feed") { section.meta.authorUserId }

        SectionContentGuide(host, section).show()
        // Waits for both the owner's name and the contributors header, then checks the edit row,
        // the add-contributors row and the magazine title in that snapshot.
        val rows = StandIn.await("the contributors") { texts().takeIf { it.contains("Mira Holt") && it.contains(host.getString(R.string.contributors_header)) } }
        assertTrue(rows.contains(host.getString(R.string.edit_button)))
        assertTrue(rows.contains(host.getString(R.string.add_contributors_title)))
        assertTrue(rows.contains(magazine.title))
    }

    @Test
    fun profileListsItsMagazines() {
        val host = signIn()
        val user = FlipboardManager.instance.currentUser
        val section = Section("flipboard/user%2F" + user.uid, "profile", "Mira Holt", "flipboard", null, false)
        FeedRefresher.refreshSectionWithLimit(section, true)
        // The guide is opened only after sidebarGroups is non-empty; the test then expects a
        // Magazines group naming one of the user's magazines.
        StandIn.await("the profile's sidebar") { section.sidebarGroups.takeIf { it.isNotEmpty() } }

        SectionContentGuide(host, section).show()
        val rows = StandIn.await("the magazines group") { texts().takeIf { it.contains("Things That Last") } }
        assertTrue(rows.contains("Magazines"))
    }
}
