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

/** Job 20: a group opened from the profile shows its bar with its title and its header on its flip screen: it lists the members, leaves and joins again on the stand-in server; a refused join. */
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

    /** From the start: launcher -> home's profile tab -> the group's tile; its flip screen's header lists members, leaves and joins. */
    @Test
    fun aGroupsScreenListsMembersLeavesAndJoins() {
        target = groups().first { it.title == "Weekend Makers" }.magazineTarget
        FlipboardManager.instance.clearFirstLaunch()
        val launch = Robolectric.buildActivity(flipboard.activities.LaunchActivity::class.java, android.content.Intent(android.content.Intent.ACTION_MAIN)).setup().get()
        val home = Robolectric.buildActivity(flipboard.gui.board.HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        home.findViewById<android.view.ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        StandIn.await("the groups count") { text(home.window.decorView, host.getString(R.string.profile_metric_groups_singular)) }.let { it.parent as android.view.View }.performClick()
        StandIn.tile(home.window.decorView, "Weekend Makers").performClick()
        val screen = Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val header = StandIn.await("the group's header") { StandIn.views(screen.window.decorView).filterIsInstance<CommunityGroupHeaderView>().firstOrNull() }
        assertNotNull(text(header, "Weekend Makers"))
        assertEquals("Weekend Makers", StandIn.bar(screen).findViewById<TextView>(R.id.header_title).text.toString())

        // the members count opens the list of members
        StandIn.await("the members count") { text(header, "members") }.let { it.parent as android.view.View }.performClick()
        StandIn.await("the members") { ShadowDialog.getLatestDialog()?.let { StandIn.rowTexts() }?.takeIf { it.containsAll(listOf("Mira Holt", "Rosa Mele")) } }

        // the joined button leaves after a confirmation, then joins again through the join sheet
        val button = text(header.parent as android.view.View, host.getString(R.string.community_group_joined_button_text))!!
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the leave") { button.text.toString().takeIf { it == host.getString(R.string.community_group_join_button_text) } }
        assertTrue(groups().none { it.title == "Weekend Makers" })
        button.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.community_join_sheet_button).performClick()
        StandIn.await("the join") { button.text.toString().takeIf { it == host.getString(R.string.community_group_joined_button_text) } }
        assertTrue(groups().any { it.title == "Weekend Makers" })
    }

    /** The text view under [v] that shows [s]. */
    private fun text(v: android.view.View, s: String) = StandIn.views(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == s }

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
}
