/*
 * Runs magazine flows end to end: each test signs in through StandIn, drives the activities, menus
 * and dialogs a user would, then polls the server's magazine or contributor lists until the change
 * appears. Activities the app starts are taken from the shadow's next-started queue and built by
 * hand, in the order a user reaches them. The invite test switches users midway: the owner's share
 * intent yields a code that a second user opens through the URL handler.
 */
package flipboard.gui.board

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.activities.SectionActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.GroupMagazineInviteCoverView
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.testing.Host
import flipboard.testing.StandIn
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Job 19: a signed-in user creates a magazine from the profile's button, makes it private from the
 * owner's menu, sees its contributors and deletes it, promotes an item to cover; another user accepts an
 * invite to contribute and leaves the magazine again. Every step reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class MagazinesTest {
    /**
     * Signs mira in and returns a bare Host activity that serves as context and starter for the
     * calls below. The invite test calls it after another user's sign-in, which makes mira the
     * current user.
     */
    private fun signIn(): FlipboardActivity {
        StandIn.connect()
        StandIn.signIn("mira", "readmore1")
        return Robolectric.buildActivity(Host::class.java).setup().get()
    }

    /**
     * Blocks on the first response, so the list is the server's, not the local user's. currentUser
     * is read at each call, so the list follows any change of user.
     */
    private fun serverMagazines(): List<Magazine> {
        val user = FlipboardManager.instance.currentUser
        return FlipboardManager.instance.flapClient2.client.getUserMagazines(user.uid).toBlocking().first().magazines
    }

    @Test
    fun createEditListContributorsAndDelete() {
        val host = signIn()
        val user = FlipboardManager.instance.currentUser

        // the profile's create button opens the create screen for a result
        CreateMagazineClickListener(host).onClick(View(host))
        // The request code must be REQUEST_CREATE_MAGAZINE for the create screen's result to reach
        // its handler.
        val opened = shadowOf(host).nextStartedActivityForResult
        assertEquals(BoardNavigator.REQUEST_CREATE_MAGAZINE, opened.requestCode)
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, opened.intent).setup().get()

        // without a title nothing is sent
        val button = create.findViewById<Button>(R.id.create_magazine_button)
        // With no title the screen must stay open, which shows nothing was sent.
        button.performClick()
        assertFalse(create.isFinishing)

        create.findViewById<EditText>(R.id.create_magazine_title).setText("Bike Trips")
        create.findViewById<EditText>(R.id.create_magazine_description).setText("Rides worth taking")
        button.performClick()
        // Creation finishes only after the server replies, so finishing is awaited. The result
        // intent then carries the new remote id under magazine_id.
        StandIn.await("the new magazine") { create.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val remoteId = shadowOf(create).resultIntent.getStringExtra("magazine_id")
        val created = serverMagazines().first { it.remoteid == remoteId }
        assertEquals("Bike Trips", created.title)
        assertNotNull(user.findMagazine(created.magazineTarget))

        // the owner's menu makes it private, on the server too
        val section = Section(created.remoteid, created.feedType, created.title, "flipboard", null, false)
        section.meta.magazineTarget = created.magazineTarget
        showMagazineEditMenu(host, section, user.findMagazine(created.magazineTarget)!!, UsageEvent.MethodEventData.overflow_menu, "test")
        StandIn.clickRow(host.getString(R.string.magazine_make_private))
        StandIn.await("the private magazine") {
            serverMagazines().first { it.remoteid == remoteId }.takeIf { it.magazineVisibility == MagazineVisibility.privateMagazine }
        }

        // contributors: the owner alone
        BoardNavigator.showContributors(host, section, "test")
        StandIn.await("the contributors") { StandIn.rowTexts().takeIf { it.contains("Mira Holt") } }

        // delete, after the confirmation
        BoardSectionActions.deleteMagazine(host, section, UsageEvent.MethodEventData.overflow_menu, "test")
        // Idling lets the confirmation dialog show before it is read as the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val confirm = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The local removal is awaited first; the server must then list the magazine no more.
        StandIn.await("the deletion") { (user.findMagazine(created.magazineTarget) == null).takeIf { it } }
        assertTrue(serverMagazines().none { it.remoteid == remoteId })
    }

    /** From the launcher: More on a page of her magazine promotes its story to cover; the page's author line opens her profile. */
    @Test
    fun anItemPromotedToCoverBecomesTheMagazinesImage() {
        val screen = StandIn.fromProfile("mira", "readmore1", "Small Wonders")
        val magazine = serverMagazines().first { it.title == "Small Wonders" }
        val section = FlipboardManager.instance.user.getSectionById(screen.intent.getStringExtra("extra_section_id"))!!
        // The first item whose image differs from the present cover is picked, so the cover check
        // below can only pass through the promotion. If every item shares that image, first()
        // throws.
        val item = StandIn.await("the magazine's items") { section.items.takeIf { !section.isLoading && it.isNotEmpty() } }.first { it.imageUrl != magazine.imageURL }
        val page = StandIn.page(screen, item.title)
        page.findViewById<View>(R.id.section_item_page_more).performClick()
        StandIn.clickRow(screen.getString(R.string.action_sheet_promote_to_cover))
        StandIn.await("the new cover") { serverMagazines().first { it.remoteid == magazine.remoteid }.takeIf { it.imageURL == item.imageUrl } }

        // The author line is Spanned text with exactly one ClickableSpan, which single() enforces.
        // Clicking it must start a screen for the author's section.
        val author = page.findViewById<android.widget.TextView>(R.id.attribution_title)
        (author.text as android.text.Spanned).let { it.getSpans(0, it.length, android.text.style.ClickableSpan::class.java).single() }.onClick(author)
        assertEquals(item.authorSectionLink.remoteid, shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    /**
     * The owner shares an invite link from the magazine's content guide ("Add contributors"); opened by another user, it shows
     * the invite on the magazine's screen; accepting makes them a contributor, and the magazine's screen, shown again, offers once to view it.
     */
    @Test
    fun inviteLinkShowsTheInviteAndAcceptingMakesAContributor() {
        StandIn.connect()
        StandIn.signIn("tomvale", "walkfar22")
        val magazine = serverMagazines().first { it.title == "Slow Roads" }
        val app = RuntimeEnvironment.getApplication()
        val ownerHome = StandIn.homeTab(4)
        StandIn.tile(ownerHome.window.decorView, magazine.title).performClick()
        val owner = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(ownerHome).nextStartedActivity).setup().visible().get()
        StandIn.bar(owner).getSectionTitleView().performClick()
        StandIn.await("the add row") { StandIn.rowTexts().takeIf { app.getString(R.string.add_contributors_title) in it } }
        StandIn.clickRow(app.getString(R.string.add_contributors_title))
        // The share sheet is a chooser whose EXTRA_INTENT holds the shared text. The invite code
        // is taken as the part after the link's last slash.
        val share = StandIn.await("the share sheet") { shadowOf(owner).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val code = share.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfterLast('/')

        signIn()
        // The short link is handled first and starts the magazine's long link. That link is
        // handled in turn and starts the magazine's screen, whose intent is kept for the prompt
        // checks.
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://flip.it/$code"))).setup()
        val long = StandIn.await("the magazine's link") { shadowOf(app).nextStartedActivity }
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, long).setup()
        val open = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(SectionActivity::class.java, open).setup().get()
        val invite = StandIn.await("the invite") { screen.bottomSheetLayout.sheetView as? GroupMagazineInviteCoverView }
        assertTrue(ArrayList<View>().also { invite.findViewsWithText(it, "Slow Roads", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty())

        invite.findViewById<View>(R.id.edu_sheet_action_primary).performClick()
        // Read after signIn(), so this is mira's uid, used for both contributor checks.
        val uid = FlipboardManager.instance.currentUser.uid
        StandIn.await("the contributor") {
            FlipboardManager.instance.flapClient2.client.getContributorMagazines(uid).toBlocking().first().magazines?.takeIf { m -> m.any { it.magazineTarget == magazine.magazineTarget } }
        }
        // Each call builds a fresh screen for the same section and idles before looking for the
        // prompt's text. True and then false shows the prompt is offered just once.
        fun prompted() = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, open.getStringExtra("extra_section_id")!!, "test", -1, false)).setup().visible().get()
                .let { s -> shadowOf(android.os.Looper.getMainLooper()).idle(); StandIn.views(s.window.decorView).any { it is android.widget.TextView && it.text.toString() == app.getString(R.string.group_magazine_prompt_message) } }
        assertTrue(prompted())
        assertFalse(prompted())
        // her profile's tile of it opens it; its content guide shows its byline and contributors
        val mine = StandIn.homeTab(4)
        StandIn.tile(mine.window.decorView, magazine.title).performClick()
        StandIn.bar(Robolectric.buildActivity(SectionActivity::class.java, shadowOf(mine).nextStartedActivity).setup().visible().get()).getSectionTitleView().performClick()
        StandIn.await("the byline and contributors") { StandIn.rowTexts().takeIf { "By Tom Vale" in it && app.getString(R.string.contributors_header) in it } }

        // on her next session, home's profile tab lists the magazine: its tile menu stops her contributing, after a confirmation
        StandIn.signIn("mira", "readmore1")
        val home = StandIn.homeTab(4)
        StandIn.tile(home.window.decorView, magazine.title).findViewById<View>(R.id.magazine_tile_options).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val menu = shadowOf(app).latestPopupWindow.contentView as android.widget.ListView
        val leave = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).title == app.getString(R.string.action_sheet_remove_self_from_contributors) }
        menu.performItemClick(null, leave, menu.adapter.getItemId(leave))
        // The confirmation is a DialogFragment tagged remove_self_from_contributors. Its dialog is
        // awaited, because it exists only once the fragment has been shown.
        StandIn.await("the confirmation") { (home.supportFragmentManager.findFragmentByTag("remove_self_from_contributors") as? android.support.v4.app.DialogFragment)?.dialog as? android.support.v7.app.AlertDialog }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list must end up empty, so she must contribute to no other magazine for this to
        // pass.
        StandIn.await("the leave") { FlipboardManager.instance.flapClient2.client.getContributorMagazines(uid).toBlocking().first().magazines?.takeIf { it.isEmpty() } }
    }
}
