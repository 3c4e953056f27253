package flipboard.ads

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 11: a curated package opened on the section screen shows the package feed page, a list of
 * the server's items; a tapped row opens the item's page.
 */
@RunWith(RobolectricTestRunner::class)
class PackageFeedTest {
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun packageShowsItsRowsAndOpensAnItem() {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Ftechnology", "topic", null, "flipboard", null, false)
        FeedRefresher.refresh(section, false, 0)
        StandIn.await("the items") { section.items.takeIf { it.isNotEmpty() } }
        // the section is a curated package, shown dark (a lightweight section screen)
        section.meta.isCuratedPackage = true
        section.themeOverride = "dark"
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), section.sectionId, "test", -1, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val title = section.items[0].title!!
        val row = StandIn.await("the first item's row") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> texts(r).any { it.contains(title) } }
        }
        assertTrue(list.adapter!!.itemCount > section.items.size / 2)
        row.performClick()
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(section.items[0].sourceURL, opened.dataString)
    }
}
