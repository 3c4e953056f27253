package flipboard.activities

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * Jobs 23 and 24: the settings' last row opens the about screen; its legal links open the server's
 * pages in the app's web page; its logo offers the page-template browser, which lists every
 * template and marks those that don't fit the screen, and the issue report form, whose reports
 * reach the tracker.
 */
@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    private fun next(activity: FlipboardActivity): Intent = shadowOf(activity).nextStartedActivity

    /** The about screen as the settings' last row opens it, with the logo's menu open. */
    private fun aboutWithLogoMenu(): Pair<AboutActivity, AlertDialog> {
        StandIn.connect()
        StandIn.awaitConfig()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<ListView>(R.id.settings_listview)
        list.getChildAt(list.childCount - 1).performClick()
        val aboutIntent = next(settings)
        assertEquals(AboutActivity::class.java.name, aboutIntent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        about.findViewById<android.view.View>(R.id.about_flipboard_logo).performClick()
        return about to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun settingsAboutAndTemplateBrowser() {
        val (about, menu) = aboutWithLogoMenu()
        menu.listView.performItemClick(null, 0, 0)
        val debugIntent = next(about)
        assertEquals(DebugLayoutActivity::class.java.name, debugIntent.component!!.className)
        assertTrue(about.findViewById<TextView>(R.id.about_flipboard_version).text.isNotEmpty())
        about.findViewById<android.view.View>(R.id.about_licenses).performClick()
        assertEquals("file:///android_asset/licenses.html", next(about).getStringExtra(WebPageActivity.EXTRA_URL))
        for ((link, page) in listOf(R.id.about_terms_of_use to "/legal/terms", R.id.about_privacy_policy to "/legal/privacy")) {
            about.findViewById<android.view.View>(link).performClick()
            val web = next(about)
            assertEquals(WebPageActivity::class.java.name, web.component!!.className)
            assertEquals(StandIn.baseUrl + page, web.getStringExtra(WebPageActivity.EXTRA_URL))
        }
        assertTrue(URL(StandIn.baseUrl + "/legal/terms").readText().contains("terms"))

        val debugScreen = Robolectric.buildActivity(DebugLayoutActivity::class.java, debugIntent).setup().visible()
        val debug = debugScreen.get()
        assertEquals("Layout templates", debug.getFlToolbar().title)
        val templates = debug.findViewById<ListView>(R.id.settings_listview)
        assertEquals(5, templates.adapter.count)
        fun rowText(position: Int): String {
            val row = templates.adapter.getView(position, null, templates) as android.view.ViewGroup
            return (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text }.joinToString("|")
        }
        // the phone screen (320 x 470 dp) takes the one-item page but not the six-item grid
        assertTrue(rowText(0), !rowText(0).contains("Unavailable"))
        assertTrue(rowText(4), rowText(4).contains("Unavailable"))

        // a tapped template shows its description, which stays when the screen is made again (a rotation)
        templates.performItemClick(null, 0, 0)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        fun description(screen: DebugLayoutActivity) = (screen.supportFragmentManager.fragments.single().view as TextView).text.toString()
        val shown = description(debug)
        assertTrue(shown, shown.startsWith("{"))
        assertEquals(shown, description(debugScreen.recreate().get()))
    }

    /** Sends the open report form and gives the toast that tells how it went. */
    private fun send(form: AlertDialog): String {
        ShadowToast.reset()
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return StandIn.await("the report's outcome") { ShadowToast.getTextOfLatestToast() }
    }

    @Test
    fun reportIsSentOnlyWithAnAreaAKnownReporterAndASummary() {
        val (about, menu) = aboutWithLogoMenu()
        // the tracker has a host of its own, whatever the app's server is
        val settings = about.getSharedPreferences("flipboard_settings", 0)
        settings.edit().putString("server_baseurl", StandIn.baseUrl + "/elsewhere").commit()
        menu.listView.performItemClick(null, 1, 1)
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        fun text(id: Int, value: String) = form.findViewById<EditText>(id)!!.setText(value)
        text(R.id.debug_reporter, "reporter@example.com")
        text(R.id.debug_summary, "Feed does not refresh")
        text(R.id.debug_description, "Pull to refresh shows old stories.")
        assertEquals(about.getString(R.string.report_issue_invalid_area), send(form)) // no area picked yet
        form.findViewById<Spinner>(R.id.debug_area)!!.setSelection(1, false)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // the tracker refuses an unknown reporter and an empty summary: the form stays, saying so
        text(R.id.debug_reporter, "nobody@example.com")
        assertTrue(send(form).contains("No user results"))
        text(R.id.debug_reporter, "reporter@example.com")
        text(R.id.debug_summary, "")
        val refused = send(form)
        assertTrue(refused, refused.startsWith(about.getString(R.string.report_issue_failed, "")) && refused.contains("400"))
        assertTrue(form.isShowing)

        text(R.id.debug_summary, "Feed does not refresh")
        val sent = send(form)
        assertTrue(sent, sent.startsWith(about.getString(R.string.report_issue_sent, "")))
        assertTrue(!form.isShowing)
        val stored = JsonParser().parse(URL(StandIn.baseUrl + "/rest/api/2/issue/" + sent.substringAfterLast(' ')).readText()).asJsonObject
        assertEquals("Feed does not refresh", stored.getAsJsonObject("fields").get("summary").asString)
        assertEquals("qa.reporter", stored.getAsJsonObject("fields").getAsJsonObject("reporter").get("name").asString)
        assertTrue(stored.getAsJsonArray("attachments").size() > 0)
        settings.edit().putString("server_baseurl", StandIn.baseUrl).commit()
    }
}
