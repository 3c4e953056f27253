package flipboard.gui.section

import android.os.Bundle
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Job 10: a topic opened from home shows the server's items in a flip view, a page opens its item (a video in the video
 * screen; its page shows its picture, marked as a video); pulling down loads it again; a magazine opened from the profile tab shows its items, and a pull brings a new flip;
 * a profile shows its package page; a topic's and a magazine's screens show a bar with their title (the topic's opens its
 * content guide); a page's author name opens the author, its More likes, flips into a magazine and reports (the page goes);
 * an unknown or empty section shows the app's message.
 */
@RunWith(RobolectricTestRunner::class)
class SectionScreenTest {
    /** A screen hosting the section fragment as the section activity does. */
    class Host : FlipboardActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.FloydThemeLight)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.section_main)
            supportFragmentManager.beginTransaction()
                    .add(R.id.section_main_container, SectionFragment.newInstance(intent.getStringExtra("sid")!!, "test", true, false), "section")
                    .commitNow()
        }
    }

    private fun open(remoteId: String): Pair<Host, Section> {
        StandIn.connect()
        val section = FlipboardManager.instance.user.getOrCreateSection(remoteId, "topic", null, "flipboard", null, false)
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Host::class.java).putExtra("sid", remoteId)
        return Robolectric.buildActivity(Host::class.java, intent).setup().get() to section
    }

    /** Opens a section as a tapped link does: the navigator's intent starts the section screen. */
    private fun openLink(remoteId: String, feedType: String, title: String): android.app.Activity {
        val from = Robolectric.buildActivity(flipboard.testing.Host::class.java).setup().get()
        SectionNavigator.create(flipboard.model.FeedSectionLink().apply { remoteid = remoteId; this.feedType = feedType; this.title = title }).navigate(from, "layout")
        return Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /** Pulls the screen's flip view down, as the pull-to-refresh gesture ends. */
    private fun pull(screen: android.app.Activity): flipboard.gui.RefreshableContainer {
        val refresh = StandIn.await("the refresh container") { screen.findViewById<FlipView?>(R.id.section_flip_view)?.parent as? flipboard.gui.RefreshableContainer }
        refresh.isRefreshing = true
        StandIn.pull(refresh)
        return refresh
    }

    private fun messageShown(screen: android.app.Activity, message: String) = StandIn.await("the message \"$message\"") {
        val flipView = screen.findViewById<FlipView?>(R.id.section_flip_view) ?: return@await null
        (0 until flipView.childCount).map { flipView.getChildAt(it) }
                .flatMap { page -> (0 until (page as android.view.ViewGroup).childCount).map { page.getChildAt(it) } }
                .firstOrNull { it is TextView && it.text.toString() == message }
    }

    private fun pageTexts(host: android.app.Activity): List<String> {
        val flipView = host.findViewById<FlipView?>(R.id.section_flip_view) ?: return emptyList()
        return (0 until flipView.childCount).map { flipView.getChildAt(it) }.flatMap { page ->
            listOfNotNull(page.findViewById<TextView?>(R.id.section_item_page_title)?.text?.toString())
        }
    }

    /** The launcher's start of home, with its bottom navigation's [tab] chosen. */
    private fun home(tab: Int): android.app.Activity {
        val launch = Robolectric.buildActivity(flipboard.activities.LaunchActivity::class.java, android.content.Intent(android.content.Intent.ACTION_MAIN)).setup().get()
        val home = Robolectric.buildActivity(flipboard.gui.board.HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        home.findViewById<android.view.ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(tab).performClick()
        return home
    }

    /** From the start: launcher -> home, its following tab, a tap on the tile of a followed topic. */
    @Test
    fun aTopicOpenedFromHomeShowsItsItemsFlipsOpensAnItemAndRefreshes() {
        StandIn.connect()
        FlipboardManager.instance.clearFirstLaunch()
        StandIn.signIn("mira", "readmore1")
        val user = FlipboardManager.instance.user
        listOf("Technology", "Food").forEach { user.addSection(Section("flipboard/topic%2F${it.lowercase()}", "topic", it, "flipboard", null, false), true, true, "test", null) }
        val home = home(1)
        val grid = home.findViewById<android.support.v7.widget.RecyclerView>(R.id.toc_recyclerview)
        val tile = StandIn.await("the topic's tile") {
            grid.measure(0, 0); grid.layout(0, 0, 1080, 4000)
            (0 until grid.childCount).map { grid.getChildAt(it) as flipboard.gui.personal.TocGridTile }.firstOrNull { it.section?.remoteId == "flipboard/topic%2Ftechnology" }
        }
        tile.performClick()
        val opened = shadowOf(home).nextStartedActivity
        val section = user.getSectionById(opened.getStringExtra("extra_section_id"))
        val host = Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, opened).setup().get()
        StandIn.await("the pages") { pageTexts(host).takeIf { it.isNotEmpty() } }
        assertTrue(pageTexts(host).contains("Tiny batteries that last a decade"))
        assertEquals(section.items.size, pageTexts(host).size)

        val flipView = host.findViewById<FlipView>(R.id.section_flip_view)
        flipView.flipTo(1, false)
        assertEquals(1, flipView.currentPageIndex)
        // job 6: a sideways swipe neither flips nor opens the story under the finger; a swipe up flips on, one down back
        fun swipe(dx: Float, dy: Float) = StandIn.swipe(flipView, 500f, 900f, dx, dy).also { shadowOf(android.os.Looper.getMainLooper()).idle() }.let { flipView.currentPageIndex }
        flipView.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY)); flipView.layout(0, 0, 1080, 1920)
        assertEquals(listOf(1, null, 2, 1), listOf(swipe(-150f, 0f), shadowOf(host).nextStartedActivity, swipe(0f, -150f), swipe(0f, 150f)))
        // job 10: a swipe down on the screen, which the phone's pull-to-refresh container sees first, flips back from a later page
        fun screenSwipe(dy: Float) = StandIn.swipe(host.window.decorView, 160f, 250f, 0f, dy).also { shadowOf(android.os.Looper.getMainLooper()).idle() }.let { flipView.currentPageIndex }
        assertEquals(listOf(0, 1), listOf(screenSwipe(60f), screenSwipe(-60f)))

        // a tap on the page opens the item's page; on a video's page, the video screen
        flipView.currentView!!.performClick()
        val page = shadowOf(host).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, page.action)
        assertEquals(section.items[1].sourceURL, page.dataString)
        val video = section.items.first { it.type == "video" }.title
        flipView.flipTo((0 until flipView.childCount).first { flipView.getChildAt(it).findViewById<TextView?>(R.id.section_item_page_title)?.text == video }, false)
        // its page shows the item's picture, marked as a video
        StandIn.pagePicture(flipView.currentView!!)
        assertEquals(android.view.View.VISIBLE, flipView.currentView!!.findViewById<android.view.View>(R.id.section_item_page_play).visibility)
        flipView.currentView!!.performClick()
        assertEquals(flipboard.activities.VideoActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // pull to refresh: the fragment's refresh listener loads the section again
        val before = section.lastFetchTime
        Thread.sleep(5)
        val refresh = pull(host)
        StandIn.await("the reload") { section.lastFetchTime.takeIf { it > before && !refresh.isRefreshing } }

        // job 16: the first page's header names the topic; its button unfollows it (after a confirmation) and follows it again
        val header = StandIn.views(flipView).filterIsInstance<flipboard.gui.section.header.TopicHeaderView>().single()
        assertTrue(StandIn.views(header).any { it is TextView && it.text.toString().contains("Technology") })
        val follow = StandIn.views(flipView).filterIsInstance<flipboard.gui.FollowButton>().single { it.parent !is flipboard.ads.ActionBarView }
        fun serverHasIt() = URL("${StandIn.baseUrl}/v1/social/getState/${user.uid}").readText().contains("topic%2Ftechnology")
        StandIn.await("the followed topic on the server") { serverHasIt().takeIf { it } }
        follow.findViewById<android.view.View>(R.id.following_button_internal).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // the next tap waits until the app has the unfollow's answer (its revision), as a user's pace gives it
        fun serverRevision() = Regex("\"revision\":(\\d+)").find(URL("${StandIn.baseUrl}/v1/social/getState/${user.uid}").readText())!!.groupValues[1].toInt()
        StandIn.await("the unfollow on the server and in the app") { (!serverHasIt() && user.revision == serverRevision()).takeIf { it } }
        assertTrue(user.sections.none { it.remoteId == section.remoteId })
        follow.findViewById<android.view.View>(R.id.follow_button_internal).performClick()
        StandIn.await("the follow on the server") { serverHasIt().takeIf { it } }
        assertTrue(user.sections.any { it.remoteId == section.remoteId })
        StandIn.await("the button's Following") { (follow.findViewById<android.widget.ViewFlipper>(R.id.follow_button_flipper).currentView as android.widget.ImageView).takeIf { it.contentDescription == "Following" && it.drawable != null } }

        // job 14: the bar names the topic; its title opens the content guide, which describes the topic
        val bar = StandIn.bar(host)
        assertEquals("Technology", bar.findViewById<TextView>(R.id.header_title).text.toString())
        bar.getSectionTitleView().performClick()
        StandIn.await("the topic's description") { StandIn.rowTexts().takeIf { "Stories about Technology and more" in it } }

        // job 12: a page's More likes its story and flips it into her other magazine, each on the server; reported, the page goes
        val story = section.items.first { it.title == "Open source maps reach a milestone" }
        fun more(row: String) = StandIn.page(host, story.title).findViewById<android.view.View>(R.id.section_item_page_more).performClick().also { StandIn.clickRow(row) }
        more(host.getString(R.string.like_button))
        StandIn.await("the like") { FlipboardManager.instance.flapClient2.api.commentary(listOf(story.socialId), true).toBlocking().first().items[0].likeCount.takeIf { it == 1 } }
        more(host.getString(R.string.add_button))
        StandIn.await("the magazines") { StandIn.views(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.support.v7.widget.RecyclerView>().single().apply { measure(0, 0); layout(0, 0, 1080, 1920) }.takeIf { it.childCount > 2 } }
        StandIn.clickRow("Small Wonders")
        val wonders = java.net.URLEncoder.encode(user.allMagazines.first { it.title == "Small Wonders" }.remoteid, "UTF-8")
        StandIn.await("the flip") { URL("${StandIn.baseUrl}/v1/users/updateFeed/${user.uid}?sections=$wonders").readText().takeIf { story.title!! in it } }
        more(host.getString(R.string.flag_inappropriate)).also { StandIn.clickRow(host.getString(R.string.report_content_type_offensive)) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the reported page gone") { pageTexts(host).takeIf { story.title !in it && it.isNotEmpty() } }
    }

    @Test
    fun magazineAndProfileShowTheirItemsAndAPullBringsANewFlip() {
        StandIn.connect()
        FlipboardManager.instance.clearFirstLaunch()
        val mira = StandIn.signIn("mira", "readmore1")
        val magazine = FlipboardManager.instance.flapClient2.client.getUserMagazines(mira).toBlocking().first().magazines.first { it.title == "Things That Last" }
        // from home's profile tab, a tap on the magazine's tile
        val home = home(4)
        StandIn.await("the magazine's tile") { StandIn.views(home.window.decorView).filterIsInstance<flipboard.gui.MagazineTileView>().firstOrNull { t -> StandIn.views(t).any { it is TextView && it.text.toString() == magazine.title } } }.performClick()
        val screen = Robolectric.buildActivity(flipboard.activities.SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StandIn.await("the magazine's pages") { pageTexts(screen).takeIf { it.size == 4 } }
        assertTrue(pageTexts(screen).contains("Tiny batteries that last a decade"))
        assertEquals(magazine.title, StandIn.bar(screen).findViewById<TextView>(R.id.header_title).text.toString())
        // a tap on the flipper's name in a page's attribution opens her profile
        val name = StandIn.page(screen, "Tiny batteries that last a decade").findViewById<TextView>(R.id.attribution_title).apply { measure(0, 0); layout(0, 0, measuredWidth, measuredHeight) }
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { name.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, 4f, 4f, 0)) }
        assertEquals("flipboard/user%2F$mira", shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id"))

        // a story flipped into the magazine elsewhere arrives with the next pull
        val flipped = "Quiet fans for loud computers"
        URL("${StandIn.baseUrl}/v1/social/compose/$mira?target=${magazine.magazineTarget}&url=${StandIn.baseUrl}/story/techdaily.example/quiet-fans-for-loud-computers").readText()
        val refresh = pull(screen)
        StandIn.await("the new flip") { pageTexts(screen).takeIf { it.size == 5 && flipped in it && !refresh.isRefreshing } }

        // her profile, shown before its feed arrives, turns into its package page, with what she flipped;
        // its menu there removes it from the magazine
        val profile = open("flipboard/user%2F$mira").first
        StandIn.views(StandIn.row(profile, flipped)).first { it is TextView && it.text == "More" }.performClick()
        StandIn.clickRow(profile.getString(R.string.action_sheet_remove))
        pull(screen)
        StandIn.await("the removal") { pageTexts(screen).takeIf { it.size == 4 && flipped !in it && !refresh.isRefreshing } }
    }

    @Test
    fun unknownOrEmptySectionShowsMessage() {
        val (host, _) = open("flipboard/topic%2Fnosuchtopic")
        messageShown(host, host.getString(R.string.something_wrong_error_message))

        // a magazine with nothing in it yet
        val tom = StandIn.signIn("tomvale", "walkfar22")
        val created = URL("${StandIn.baseUrl}/v1/curator/createMagazine/$tom?title=Empty+Shelf").readText()
        val remoteId = com.google.gson.JsonParser().parse(created).asJsonObject["magazine"].asJsonObject["remoteid"].asString
        val screen = openLink(remoteId, "magazine", "Empty Shelf")
        messageShown(screen, screen.getString(R.string.section_empty_message))
    }
}
