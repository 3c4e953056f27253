package flipboard.gui.community

import android.os.Looper
import android.support.v7.widget.RecyclerView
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

/** Job 20: a group opened from search shows its bar with its title and its header on its flip screen: its description, joins and leaves on the stand-in server, lists its members and experts; a refused join. */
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

    /** From the launcher: explore's search "Weekend", and the screen a tap on the group's row starts. */
    private fun groupFromSearch(): android.content.Intent {
        val home = StandIn.homeTab(2)
        home.findViewById<android.view.View>(R.id.bottom_nav_ui_view_flipper).findViewById<android.view.View>(R.id.search_page_search_bar).performClick()
        val search = Robolectric.buildActivity(flipboard.gui.search.SearchPhoneActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val input = search.findViewById<android.widget.EditText>(R.id.search_view_input)
        input.setText("Weekend")
        input.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER))
        val results = search.findViewById<android.view.View>(R.id.search_result_tab_view_pager)
        var row: android.view.View = StandIn.await("the group in the results") {
            StandIn.views(results).filterIsInstance<RecyclerView>().forEach { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
            text(results, "Weekend Makers")
        }
        while (!row.hasOnClickListeners()) row = row.parent as android.view.View
        row.performClick()
        return shadowOf(search).nextStartedActivity
    }

    /** From the start: launcher -> explore's search "Weekend" -> Rosa's group: its header shows the description and that she is a member, leaves, joins, stays joined when reopened, lists members and experts. */
    @Test
    fun aGroupFromSearchLeavesJoinsAndListsMembers() {
        target = groups().first { it.title == "Weekend Makers" }.magazineTarget
        val intent = groupFromSearch()
        lateinit var screen: flipboard.activities.SectionActivity
        fun header(): CommunityGroupHeaderView {
            screen = Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, intent).setup().get()
            return StandIn.await("the group's header") { StandIn.views(screen.window.decorView).filterIsInstance<CommunityGroupHeaderView>().firstOrNull() }
        }
        // (an ad placed among the pages builds them, and the header's button, anew: look on the whole screen)
        fun button(label: Int) = StandIn.await("the ${host.getString(label)} button") { text(screen.window.decorView, host.getString(label)) }

        // the header shows the group's description and the server's membership; leaving, after a confirmation, reaches the server
        assertNotNull(text(header(), "People who build and fix things."))
        assertEquals("Weekend Makers", StandIn.bar(screen).findViewById<TextView>(R.id.header_title).text.toString())
        button(R.string.community_group_joined_button_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val join = button(R.string.community_group_join_button_text)
        assertTrue(groups().none { it.title == "Weekend Makers" })

        // the join sheet shows the description too; joining reaches the server
        join.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("People who build and fix things.", sheet.findViewById<TextView>(R.id.community_join_sheet_description).text.toString())
        sheet.findViewById<TextView>(R.id.community_join_sheet_button).performClick()
        button(R.string.community_group_joined_button_text)
        assertTrue(groups().any { it.title == "Weekend Makers" })

        // reopened, the group is still joined; its members count opens the members and experts tabs
        header()
        button(R.string.community_group_joined_button_text)
        StandIn.await("the members count") { text(screen.window.decorView, "members") }.let { it.parent as android.view.View }.performClick()
        val pager = StandIn.await("the members sheet") { ShadowDialog.getLatestDialog().findViewById<android.support.v4.view.ViewPager>(R.id.community_group_members_pager) }
        val tabs = ShadowDialog.getLatestDialog().findViewById<android.support.design.widget.TabLayout>(R.id.community_group_members_tabs)
        assertEquals(listOf("All members", "Experts"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        StandIn.await("the members and experts") {
            val lists = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }.onEach { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
                    .map { list -> StandIn.views(list).filterIsInstance<TextView>().filter { it.id == R.id.community_group_contributor_item_title }.map { it.text.toString() }.toList() }
            lists.takeIf { it == listOf(listOf("Mira Holt", "Rosa Mele"), listOf("Mira Holt")) }
        }

        // a member's Follow reaches the server and shows following, also in the sheet opened again; a row opens the member's profile
        fun mira(): android.view.View = StandIn.await("Mira's row") {
            (ShadowDialog.getLatestDialog().findViewById<android.support.v4.view.ViewPager>(R.id.community_group_members_pager).getChildAt(0) as? RecyclerView)
                    ?.let { list -> list.measure(0, 0); list.layout(0, 0, 1080, 1920); text(list, "Mira Holt")?.parent as? android.view.View }
        }
        fun following() = mira().findViewById<android.widget.ViewFlipper>(R.id.follow_button_flipper).displayedChild == 1
        assertFalse(following())
        mira().findViewById<android.view.View>(R.id.follow_button_internal).performClick()
        StandIn.await("the following button") { following().takeIf { it } }
        mira().performClick()
        val uid = shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id")!!.substringAfterLast("%2F")
        StandIn.await("Rosa among Mira's followers") { java.net.URL("${StandIn.baseUrl}/v1/social/followers/$uid").readText().takeIf { it.contains("Rosa Mele") } }
        ShadowDialog.getLatestDialog().dismiss()
        text(screen.window.decorView, "members")!!.let { it.parent as android.view.View }.performClick()
        assertTrue(following())
    }

    /** Tomvale followed Mira before this device signed in: among the group's members and on her profile, she shows as followed. */
    @Test
    fun earlierFollowsShowAmongMembersAndOnTheProfile() {
        StandIn.signIn("tomvale", "walkfar22")
        val screen = Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, groupFromSearch()).setup().get()
        StandIn.await("the members count") { text(screen.window.decorView, "members") }.let { it.parent as android.view.View }.performClick()
        val mira = StandIn.await("Mira's row") {
            (ShadowDialog.getLatestDialog().findViewById<android.support.v4.view.ViewPager>(R.id.community_group_members_pager)?.getChildAt(0) as? RecyclerView)
                    ?.let { list -> list.measure(0, 0); list.layout(0, 0, 1080, 1920); text(list, "Mira Holt")?.parent as? android.view.View }
        }
        assertEquals(1, mira.findViewById<android.widget.ViewFlipper>(R.id.follow_button_flipper).displayedChild)
        mira.performClick()
        val profile = Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, shadowOf(screen).nextStartedActivity).setup().visible().get()
        assertEquals(1, StandIn.await("the follow button") { StandIn.views(profile.window.decorView).filterIsInstance<android.widget.ViewFlipper>().firstOrNull { it.id == R.id.follow_button_flipper } }.displayedChild)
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
