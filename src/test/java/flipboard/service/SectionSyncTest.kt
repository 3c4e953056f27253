package flipboard.service

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.MenuItem
import android.widget.ListView
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Job 34: the following grid's "More" menu syncs the followed sections for reading offline: it
 * refreshes them, downloads their articles and images, and reports completion once all are done (offline, a synced
 * section's page then shows its picture);
 * with no network it says that sync is not possible.
 */
@RunWith(RobolectricTestRunner::class)
class SectionSyncTest {
    /** Set, the network answers nothing: only what is kept on the device can show. */
    private var offline = false

    /** From the start: launcher -> home, its following tab, "More", the sync entry. */
    private fun syncFromFollowing(): HomeCarouselActivity {
        val home = StandIn.homeTab(1)
        home.findViewById<android.view.View>(R.id.toc_overflow_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val sync = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == home.getString(R.string.sync_sections) }
        menu.performItemClick(null, sync, menu.adapter.getItemId(sync))
        return home
    }

    private fun signIn(): List<Section> {
        StandIn.connect()
        FlipboardManager.instance.clearFirstLaunch()
        StandIn.signIn("tomvale", "walkfar22")
        val network = FlipboardManager.instance.networkManager2
        NetworkManager::class.java.getDeclaredField("httpClient").apply { isAccessible = true }.set(network, network.httpClient.newBuilder()
                .addNetworkInterceptor { chain -> if (offline) throw java.io.IOException("offline") else chain.proceed(chain.request()) }.build())
        return listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fdesign", "flipboard/topic%2Ffood").map {
            FlipboardManager.instance.user.addSection(Section(it, "topic", null, "flipboard", null, false), true, true, "test", null)
        }
    }

    @Test
    fun syncsFollowedSectionsAndReportsCompletion() {
        val sections = signIn()
        val home = syncFromFollowing()
        val dialog = StandIn.await("the sync's result") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            home.supportFragmentManager.findFragmentByTag("success") as DialogFragment?
        }
        assertEquals(R.string.sync_complete, dialog.arguments!!.getInt("title"))
        assertTrue(sections.all { it.items.isNotEmpty() })

        // offline, a synced section's story page shows the picture the sync downloaded
        offline = true
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val grid = home.findViewById<android.support.v7.widget.RecyclerView>(R.id.toc_recyclerview)
        for (section in listOf(sections[0], sections[2])) { // technology, food
            StandIn.await("the section's tile") { grid.measure(0, 0); grid.layout(0, 0, 1080, 4000); (0 until grid.childCount).map { grid.getChildAt(it) as flipboard.gui.personal.TocGridTile }.firstOrNull { it.section?.remoteId == section.remoteId } }.performClick()
            val screen = org.robolectric.Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            StandIn.pagePicture(StandIn.await("a story's page") { StandIn.views(screen.window.decorView).firstOrNull { it.id == R.id.section_item_page_title }?.parent as? android.view.View })
        }
    }

    @Test
    fun withoutNetworkSyncIsNotPossible() {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        syncFromFollowing()
        shadowOf(Looper.getMainLooper()).idle()
        val alert = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toc_no_internet), alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }
}
