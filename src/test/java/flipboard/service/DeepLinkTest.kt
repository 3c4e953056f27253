package flipboard.service

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ProfileActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.ProfilePage
import flipboard.testing.Host
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 26: links from outside the app reach the URL handler and open a section, the profile, a short link's target, a story, a web link's profile or magazine. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun signIn() {
        StandIn.connect()
        var done = false
        FlipboardManager.instance.login("mira", "readmore1", true) { _, _, _ -> done = true }
        StandIn.await("sign-in") { done.takeIf { it } }
    }

    /** Opens [uri] as the system does: the manifest names the screen, which is started with it. */
    private fun open(uri: Uri): Intent {
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(FlipboardUrlHandler::class.java.name, target)
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, intent).setup().get()
        assertTrue(handler.isFinishing)
        return StandIn.await("the screen $uri leads to") { shadowOf(app).nextStartedActivity }
    }

    @Test
    fun sectionProfileAndShortLinkOpenTheirScreens() {
        signIn()
        val topic = "flipboard/topic%2Ftechnology"
        val section = open(Uri.parse("flipboard://showSection/" + Uri.encode(topic)))
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        assertEquals(topic, section.getStringExtra("extra_section_id"))

        // in first launch the profile link leads home; after it, to the profile
        FlipboardManager.instance.beginFirstLaunch()
        assertEquals(flipboard.gui.board.HomeCarouselActivity::class.java.name, open(Uri.parse("flipboard://showprofile")).component!!.className)
        FlipboardManager.instance.clearFirstLaunch()
        val profile = open(Uri.parse("flipboard://showprofile"))
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        val screen = Robolectric.buildActivity(ProfileActivity::class.java, profile).setup().get()
        assertTrue(screen.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) } is ProfilePage)

        // a short link of a magazine, made by the app's share code, leads to the magazine's screen
        val magazine = FlipboardManager.instance.flapClient2.client.getUserMagazines(FlipboardManager.instance.currentUser.uid).toBlocking().first().magazines[0]
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        var short: String? = null
        FlipboardManager.instance.flapClient2.shortenSection2(host, magazine.remoteid, null, magazine.title, false, null).subscribe { short = it.first }
        val code = StandIn.await("the short link") { short }.substringAfterLast('/')
        val long = open(Uri.parse("https://flip.it/$code"))
        assertEquals("flipboard", long.data!!.scheme)
        val shown = open(long.data!!)
        assertEquals(SectionActivity::class.java.name, shown.component!!.className)
        assertEquals(magazine.remoteid, shown.getStringExtra("extra_section_id"))
    }

    /** A story link of a topic she doesn't follow opens the story; web links to a profile and a magazine open them. */
    @Test
    fun storyOfAnUnfollowedTopicAndWebLinksToAProfileAndAMagazine() {
        signIn()
        val food = "flipboard/topic%2Ffood"
        assertNull(FlipboardManager.instance.user.getSectionById(food))
        val detail = open(Uri.parse("sstream://storyitem/food-2?source=" + Uri.encode(food)))
        Robolectric.buildActivity(flipboard.activities.DetailActivity::class.java, detail).setup()
        val story = StandIn.await("the story") { shadowOf(app).nextStartedActivity }
        assertEquals(FlipboardManager.instance.user.getSectionById(food)!!.items.first { it.id == "food-2" }.sourceURL, story.dataString)

        for (link in listOf("https://flipboard.com/@tomvale", "https://flipboard.com/@mira/things-that-last")) {
            val screen = open(Uri.parse(link))
            Robolectric.buildActivity(SectionActivity::class.java, screen).setup()
            val section = FlipboardManager.instance.user.getSectionById(screen.getStringExtra("extra_section_id"))!!
            StandIn.await("the stories of $link") { section.items.takeIf { it.isNotEmpty() } }
        }
        // a web link to no one: the section screen stops its spinner
        val nobody = Robolectric.buildActivity(SectionActivity::class.java, open(Uri.parse("https://flipboard.com/@nobody_here"))).setup().get()
        StandIn.await("the section's error") { (nobody.findViewById<android.view.View>(flipboard.app.R.id.section_main_loading) == null).takeIf { it } }
    }

    @Test
    fun unknownShortLinkAndActionAreRefused() {
        signIn()
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://flip.it/nosuchcode"))).setup()
        val error = app.getString(flipboard.app.R.string.compose_url_shorten_error)
        StandIn.await("the error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == error } }
        assertNull(shadowOf(app).nextStartedActivity)

        // a story link to no story says so
        Robolectric.buildActivity(flipboard.activities.DetailActivity::class.java, open(Uri.parse("sstream://storyitem/nosuch-99?source=" + Uri.encode("flipboard/topic%2Ftravel")))).setup()
        StandIn.await("the story's error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(flipboard.app.R.string.something_wrong_error_message) } }

        // an action the handler doesn't know starts the app as its icon does
        val launched = open(Uri.parse("flipboard://nosuchaction"))
        assertEquals(flipboard.gui.board.HomeCarouselActivity::class.java.name, launched.component!!.className)
        // and so do a link to open a page that names none, and a story link that names no section
        listOf("flipboard://openurl", "sstream://storyitem/food-2").forEach {
            assertEquals(flipboard.gui.board.HomeCarouselActivity::class.java.name, open(Uri.parse(it)).component!!.className)
        }
    }

    /** The shim other apps start opens the accounts list for page type 1, else the profile. */
    @Test
    fun briefingShimOpensAccountsOrProfile() {
        signIn()
        val accounts = Intent(app, flipboard.activities.BriefingProfileShim::class.java).putExtra("page_type", 1)
        assertTrue(Robolectric.buildActivity(flipboard.activities.BriefingProfileShim::class.java, accounts).setup().get().isFinishing)
        val list = shadowOf(app).nextStartedActivity
        assertEquals(flipboard.activities.GenericFragmentActivity::class.java.name, list.component!!.className)
        val rows = Robolectric.buildActivity(flipboard.activities.GenericFragmentActivity::class.java, list).setup().get()
                .findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.ListView
        assertTrue((0 until rows.adapter.count).any { rows.adapter.getItem(it).toString().startsWith("flipboard: ") })

        Robolectric.buildActivity(flipboard.activities.BriefingProfileShim::class.java).setup()
        assertEquals(ProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
