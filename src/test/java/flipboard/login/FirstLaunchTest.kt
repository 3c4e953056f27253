package flipboard.login

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.activities.TopicPickerActivity
import flipboard.app.R
import flipboard.home.TabletTocActivity
import flipboard.gui.personal.TocGridTile
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.testing.StandIn
import flipboard.service.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration

private fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(50)
    }
}

/** Signs up on the account screen as a new user would, and hands its result back. */
private fun signUp(intent: Intent, email: String, username: String): Pair<Int, Intent?> {
    val login = Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
    login.findViewById<View>(R.id.account_login_email_button).performClick()
    login.findViewById<TextView>(R.id.account_login_username_or_email).text = email
    login.findViewById<View>(R.id.account_login_email_next_button).performClick()
    val password = login.findViewById<TextView>(R.id.account_login_password)
    waitFor { password.visibility == View.VISIBLE }
    password.text = "longread7"
    login.findViewById<View>(R.id.account_login_email_next_button).performClick()
    val details = login.findViewById<View>(R.id.account_login_details_next_button)
    waitFor { details.isShown }
    login.findViewById<TextView>(R.id.account_login_full_name).text = "Rea Der"
    login.findViewById<TextView>(R.id.account_login_username).text = username
    waitFor { details.isEnabled }
    details.performClick()
    waitFor { login.isFinishing }
    return shadowOf(login).resultCode to shadowOf(login).resultIntent
}

/** Job 2: a phone's first launch through the cover and the topic picker to a signed-up user and home. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    @Before
    fun startServer() {
        // the server is named before the app starts, as FavoritesManagerTest does
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        StandIn.startApp()
        // a new install: no user yet (the app keeps one FlipboardManager for the whole run)
        FlipboardManager.instance.switchUser(UserSessionManager("0"))
        FlipboardManager.instance.beginFirstLaunch()
    }

    @Test
    fun coverTopicPickerSignUpHome() {
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java).setup().get()
        cover.findViewById<View>(R.id.first_launch_continue_button).performClick()
        val pickerIntent = shadowOf(cover).nextStartedActivity
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, pickerIntent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        val continueButton = picker.findViewById<TextView>(R.id.topic_picker_continue_button)
        waitFor { list.adapter!!.itemCount > 4 }
        for (position in 1..3) {
            list.measure(0, 0); list.layout(0, 0, 1080, 4000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            if (position < 3) assertEquals(picker.getString(R.string.first_launch_follow_n_more_topics, 3 - position), continueButton.text.toString())
            if (position == 2) assertEquals("Follow 1 more", continueButton.text.toString())
        }
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        val forResult = shadowOf(picker).nextStartedActivityForResult
        assertFalse(forResult.intent.getBooleanExtra("extra_is_login_only", true))

        val (resultCode, data) = signUp(forResult.intent, "topics.fan@example.com", "reads_topics")
        shadowOf(picker).receiveResult(forResult.intent, resultCode, data)
        assertEquals(LaunchActivity.createIntent(picker, "firstlaunch").component, shadowOf(picker).nextStartedActivity.component)
        val user = FlipboardManager.instance.currentUser
        assertTrue(user.isLoggedIn)
        // what the user typed, not the server's first made-up username and name
        assertEquals("reads_topics" to "Rea Der", user.getAccount("flipboard")!!.let { it.username to it.name })
        assertFalse(FlipboardManager.instance.isFirstLaunch())
        // edit home's first row: the cover stories, named
        StandIn.await("the cover stories' title") { user.coverStoriesSection.title.takeIf { it == "Cover Stories" } }
        // the cover's first event reaches the server in this run (no network change), its numbers whole
        val enter = StandIn.await("the cover's event") { StandIn.list("/usage").map { it.asJsonObject }.firstOrNull { it["event_category"].asString == "firstlaunch" && it["event_action"].asString == "enter" } }
        assertTrue(enter["event_data"].asJsonObject["view_count"].toString().matches(Regex("\\d+")))
    }
}

/** Job 3: a tablet skips the topic picker: the launcher opens the category picker, whose picks a new user signs up with and finds on the tablet home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
class FirstLaunchTabletTest {
    private fun launcher() = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    @Test
    fun launcherOpensTheCategoryPickerWhosePicksTheSignedUpUserFollows() {
        StandIn.connect()
        for ((user, picks) in listOf("lina_o" to listOf("Food", "Science"), "junopark" to listOf("Technology", "Travel"))) {
            // a new install on a new device: no user yet, no saved sign-in
            FlipboardManager.instance.switchUser(UserSessionManager("0"))
            RuntimeEnvironment.getApplication().getSharedPreferences("stub_smart_lock", 0).edit().clear().commit()
            FlipboardManager.instance.beginFirstLaunch()
            val launch = launcher()
            val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, StandIn.await("the picker") { shadowOf(launch).nextStartedActivity }).setup().visible().get()
            assertFalse(picker.isFinishing)
            // a swipe back from the first page shows the grey edge for a moment, then the page again
            val flips = StandIn.views(picker.window.decorView).filterIsInstance<flipboard.flip.FlipView>().single()
            StandIn.swipe(flips, 300f, 400f, 150f, 0f)
            val edge = flips.getChildAt(flips.childCount - 1)
            assertTrue(edge.isShown && (edge.background as? android.graphics.drawable.ColorDrawable)?.color == picker.getColor(R.color.header_grey))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertFalse(edge.isShown)
            picker.findViewById<View>(R.id.first_run_get_started_button).performClick()
            val continueButton = picker.findViewById<View>(R.id.first_run_continue_button)
            assertFalse(continueButton.isEnabled)
            val tiles = StandIn.views(picker.findViewById(R.id.first_run_tiles)).filter { it.tag != null }.associateBy { (it.tag as FirstRunSection).title }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals((120 * picker.resources.displayMetrics.density).toInt(), tiles.getValue("Food").height)
            picks.forEach { tiles.getValue(it).performClick() }
            continueButton.performClick()
            val forResult = shadowOf(picker).nextStartedActivityForResult
            val (resultCode, data) = signUp(forResult.intent, "$user@example.com", user)
            shadowOf(picker).receiveResult(forResult.intent, resultCode, data)
            waitFor { picker.isFinishing }
            val toc = Robolectric.buildActivity(TabletTocActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
            val grid = toc.findViewById<RecyclerView>(R.id.toc_recyclerview)
            StandIn.await("the picked sections at home") {
                grid.measure(0, 0); grid.layout(0, 0, 1280, 4000)
                (0 until grid.childCount).map { (grid.getChildAt(it) as TocGridTile).section!!.title }.takeIf { it.containsAll(picks) }
            }
            val uid = FlipboardManager.instance.currentUser.uid
            StandIn.await("the picked sections on the server") { URL("${StandIn.baseUrl}/v1/social/getState/$uid").readText().takeIf { s -> picks.all { s.contains("\"$it\"") } } }
            assertEquals(TabletTocActivity::class.java.name, shadowOf(launcher()).nextStartedActivity.component!!.className)
        }
    }
}

/**
 * Job 1: after the store's install-referrer broadcast with a short link to a magazine, a new install's first launcher tap opens
 * the magazine, on a phone and on a tablet; a later tap, or one after a link the server doesn't know, stays on the first-launch screen.
 */
@RunWith(RobolectricTestRunner::class)
class InstallReferralTest {
    @Test
    fun theStoresReferralOpensItsMagazineAtFirstLaunch() {
        StandIn.connect()
        val app = RuntimeEnvironment.getApplication()
        for ((qualifiers, firstScreen) in listOf("" to FirstLaunchCoverActivity::class.java, "sw720dp-w1280dp-h800dp-land" to FirstLaunchCategoryPickerActivity::class.java)) for (referrer in listOf("https://flip.it/slowroads", null, "https://flip.it/no-such-mag")) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            referrer?.let { app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("referrer", it)) }
            shadowOf(Looper.getMainLooper()).idle()
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
            val first = StandIn.await("the first-launch screen") { shadowOf(launch).nextStartedActivity }
            assertEquals(firstScreen.name, first.component!!.className)
            val shown = Robolectric.buildActivity(firstScreen, first).setup().get()
            // the magazine is followed once; after that, or with an unknown link, the screen stays (the server answers well within a second)
            if (referrer != "https://flip.it/slowroads") {
                repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
                assertFalse(shown.isFinishing)
                continue
            }
            val link = Robolectric.buildActivity(FlipboardUrlHandler::class.java, StandIn.await("the referral's link") { shadowOf(app).nextStartedActivity }).setup().get()
            val screen = Robolectric.buildActivity(SectionActivity::class.java, StandIn.await("the magazine") { shadowOf(link).nextStartedActivity }).setup().visible().get()
            StandIn.await("its title") { StandIn.views(screen.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == "Slow Roads" } }
        }
    }
}
