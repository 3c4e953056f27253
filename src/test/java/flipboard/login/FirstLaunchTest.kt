package flipboard.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.TopicPickerActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import flipboard.service.UserSessionManager
import flipboard.usage.UsageTracker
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
        }
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        val forResult = shadowOf(picker).nextStartedActivityForResult
        assertFalse(forResult.intent.getBooleanExtra("extra_is_login_only", true))

        val (resultCode, data) = signUp(forResult.intent, "topics.fan@example.com", "topicsfan")
        shadowOf(picker).receiveResult(forResult.intent, resultCode, data)
        assertEquals(LaunchActivity.createIntent(picker, "firstlaunch").component, shadowOf(picker).nextStartedActivity.component)
        val user = FlipboardManager.instance.currentUser
        assertTrue(user.isLoggedIn)
        assertEquals("topicsfan", user.getAccount("flipboard")!!.username)
        assertFalse(FlipboardManager.instance.isFirstLaunch())
    }
}

/** Job 3: a tablet skips the topic picker, so its first launch goes through the category picker to a signed-up user and home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
class FirstLaunchTabletTest {
    @Test
    fun launcherOpensTheCategoryPickerThatSignsUpAndGoesHome() {
        StandIn.connect()
        StandIn.await("the first-launch config") { UsageTracker.configLoader.loadFirstLaunchConfig() }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val flip = picker.findViewById<View>(R.id.first_run_get_started_button).parent.parent as FlipView
        picker.findViewById<View>(R.id.first_run_get_started_button).performClick()
        assertEquals(1, flip.currentPageIndex)
        val continueButton = picker.findViewById<View>(R.id.first_run_continue_button)
        assertFalse(continueButton.isEnabled)
        (picker.findViewById<android.view.ViewGroup>(R.id.first_run_tiles)).getChildAt(0).performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        val forResult = shadowOf(picker).nextStartedActivityForResult
        assertFalse(forResult.intent.getBooleanExtra("extra_is_login_only", true))

        val (resultCode, data) = signUp(forResult.intent, "categories.fan@example.com", "categoryfan")
        assertEquals(Activity.RESULT_OK, resultCode)
        shadowOf(picker).receiveResult(forResult.intent, resultCode, data)
        waitFor { picker.isFinishing }
        assertEquals(TabletTocActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertTrue(FlipboardManager.instance.currentUser.isLoggedIn)
    }
}
