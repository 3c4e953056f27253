package flipboard.gui

import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.service.JiraClient
import flipboard.testing.Host
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Job 24: the report form (layout report_issue; no screen of the app opens it, so a bare host
 * shows it) builds the issue, and JiraClient files it with its attachments at the stand-in
 * tracker under the tracker user found for the e-mail address.
 */
@RunWith(RobolectricTestRunner::class)
class ReportIssueTest {
    @Test
    fun reportReachesTheTrackerOnlyWithAnAreaAndAKnownReporter() {
        StandIn.connect()
        val host = Robolectric.buildActivity(Host::class.java).setup().visible().get()
        val form = host.layoutInflater.inflate(R.layout.report_issue, null) as ReportIssueView
        host.setContentView(form)
        shadowOf(Looper.getMainLooper()).idle()
        form.findViewById<EditText>(R.id.debug_reporter).setText("reporter@example.com")
        form.findViewById<EditText>(R.id.debug_summary).setText("Feed does not refresh")
        form.findViewById<EditText>(R.id.debug_description).setText("Pull to refresh shows old stories.")
        assertNull(form.buildIssue()) // no area picked yet
        form.findViewById<Spinner>(R.id.debug_area).setSelection(1, false)
        shadowOf(Looper.getMainLooper()).idle()

        val result = JiraClient.reportIssue(form.buildIssue()!!, null, null).toBlocking().first()
        assertTrue(result.errorMessage, result.success)
        assertEquals("qa.reporter", result.name)
        val stored = JsonParser().parse(URL(StandIn.baseUrl + "/rest/api/2/issue/" + result.key).readText()).asJsonObject
        assertEquals("Feed does not refresh", stored.getAsJsonObject("fields").get("summary").asString)
        assertEquals("AND", stored.getAsJsonObject("fields").getAsJsonObject("project").get("key").asString)
        assertTrue(stored.getAsJsonArray("attachments").size() > 0)

        form.findViewById<EditText>(R.id.debug_reporter).setText("nobody@example.com")
        try {
            JiraClient.reportIssue(form.buildIssue()!!, null, null).toBlocking().first()
            fail("an unknown reporter was accepted")
        } catch (e: RuntimeException) {
            assertTrue(e.toString(), e.toString().contains("No user results"))
        }
    }
}
