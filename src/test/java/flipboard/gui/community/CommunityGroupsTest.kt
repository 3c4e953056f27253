package flipboard.gui.community

import android.os.Looper
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.actions.MagazineGridItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import flipboard.util.AccountSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 20: community groups, joined from the join sheet and left from the joined button against the stand-in server, and their header. */
@RunWith(RobolectricTestRunner::class)
class CommunityGroupsTest {
    class Host : FlipboardActivity()

    private lateinit var host: Host

    @Before
    fun signInAsRosa() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        var done = false
        AccountSignIn.signInWithCredentials("rosa", "bakebread", null, true, object : AccountSignIn.SignInResultListener {
            override fun onSignInResult(signInMethod: AccountSignIn.SignInMethod, isLoggedIn: Boolean, userCredentials: AccountSignIn.UserCredentials?) {
                done = true
            }

            override fun onSignInError(message: String?) = throw AssertionError(message)
        })
        StandIn.await("sign-in") { done.takeIf { it } }
        host = Robolectric.buildActivity(Host::class.java).setup().get()
    }

    private var target: String? = null

    @After
    fun rejoin() {
        target?.let { FlipboardManager.instance.flapClient2.client.joinCommunityGroup(it).toBlocking().first() }
    }

    private fun groups(): List<Magazine> = FlipboardManager.instance.flapClient2.fetchUserCommunities().toBlocking().first()

    /** Rosa's "Weekend Makers" group, left on the server so that the app can join it again. */
    private fun leftGroup(): Section {
        val group = groups().first { it.title == "Weekend Makers" }
        target = group.magazineTarget
        FlipboardManager.instance.flapClient2.client.leaveCommunityGroup(group.magazineTarget).toBlocking().first()
        assertTrue(groups().none { it.title == "Weekend Makers" })
        return MagazineGridItem.sectionOf(group).apply { meta.isMember = false }
    }

    @Test
    fun joiningFromTheSheetReachesTheServer() {
        val section = leftGroup()
        val events = mutableListOf<Section.SectionEvent>()
        val subscription = Section.sectionEventsBus.events().subscribe { events.add(it) }

        CommunityGroupDialogs.joinSheet(host, section, "test")
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Join Weekend Makers", sheet.findViewById<TextView>(R.id.community_join_sheet_title).text.toString())
        sheet.findViewById<TextView>(R.id.community_join_sheet_button).performClick()

        StandIn.await("the join") { section.meta.isMember.takeIf { it } }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(groups().any { it.title == "Weekend Makers" })
        assertFalse(sheet.isShowing)
        assertTrue(events.any { it is Section.SectionEvent.MembershipChanged && it.section === section })
        subscription.unsubscribe()
    }

    @Test
    fun aRefusedJoinLeavesTheUserOutAndTheSheetOpen() {
        val section = leftGroup()
        section.meta.joinTarget = "no-such-group"
        CommunityGroupDialogs.joinSheet(host, section, "test")
        val sheet = ShadowDialog.getLatestDialog()
        val join = sheet.findViewById<TextView>(R.id.community_join_sheet_button)
        join.performClick()
        assertFalse(join.isEnabled)

        StandIn.await("the refusal") { ShadowToast.getTextOfLatestToast() }
        assertEquals(host.getString(R.string.something_wrong_error_message), ShadowToast.getTextOfLatestToast())
        assertTrue(join.isEnabled)
        assertTrue(sheet.isShowing)
        assertFalse(section.meta.isMember)
        assertTrue(groups().none { it.title == "Weekend Makers" })
    }

    @Test
    fun leavingFromTheJoinedButtonReachesTheServerAfterAConfirmation() {
        val group = groups().first { it.title == "Weekend Makers" }
        target = group.magazineTarget
        val section = MagazineGridItem.sectionOf(group)
        val button = JoinButton(host, section, "test").getView()
        assertEquals(host.getString(R.string.community_group_joined_button_text), button.text.toString())
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the leave") { button.text.toString().takeIf { it == host.getString(R.string.community_group_join_button_text) } }
        assertFalse(section.meta.isMember)
        assertTrue(groups().none { it.title == "Weekend Makers" })
    }

    @Test
    fun headerShowsTheGroup() {
        val group = groups().first { it.title == "Weekend Makers" }
        val header = CommunityGroupHeaderView(host)
        val section = MagazineGridItem.sectionOf(group)
        section.meta.authorDescription = "People who build and fix things."
        header.bindSection(section)
        assertEquals("Weekend Makers", header.findViewById<TextView>(R.id.community_group_header_title).text.toString())
        assertEquals("People who build and fix things.", header.findViewById<TextView>(R.id.community_group_header_subtitle).text.toString())
        assertNotNull(section.getImage())
    }
}
