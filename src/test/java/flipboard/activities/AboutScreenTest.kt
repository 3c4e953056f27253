package flipboard.activities

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import flipboard.app.R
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
 * Job 23: the settings' last row opens the about screen; its logo opens the page-template browser,
 * which lists every template and marks those that don't fit the screen.
 */
@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    private fun next(activity: FlipboardActivity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun settingsAboutAndTemplateBrowser() {
        StandIn.connect()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<ListView>(R.id.settings_listview)
        list.getChildAt(list.childCount - 1).performClick()
        val aboutIntent = next(settings)
        assertEquals(AboutActivity::class.java.name, aboutIntent.component!!.className)

        val about = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.about_flipboard_version).text.isNotEmpty())
        about.findViewById<android.view.View>(R.id.about_licenses).performClick()
        assertEquals("file:///android_asset/licenses.html", next(about).getStringExtra(WebPageActivity.EXTRA_URL))
        about.findViewById<android.view.View>(R.id.about_flipboard_logo).performClick()
        val debugIntent = next(about)
        assertEquals(DebugLayoutActivity::class.java.name, debugIntent.component!!.className)

        val debug = Robolectric.buildActivity(DebugLayoutActivity::class.java, debugIntent).setup().visible().get()
        val templates = debug.findViewById<ListView>(R.id.settings_listview)
        assertEquals(5, templates.adapter.count)
        fun rowText(position: Int): String {
            val row = templates.adapter.getView(position, null, templates) as android.view.ViewGroup
            return (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text }.joinToString("|")
        }
        // the phone screen (320 x 470 dp) takes the one-item page but not the six-item grid
        assertTrue(rowText(0), !rowText(0).contains("Unavailable"))
        assertTrue(rowText(4), rowText(4).contains("Unavailable"))
    }
}
