package flipboard.activities

import android.content.Intent
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 1: the provider starts the app's core, then the launcher activity sends a new install to the
 * first-launch screen and a user with a stored session home.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    private fun launch(): Intent {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, main).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun newInstallGoesToFirstLaunchAndStoredSessionGoesHome() {
        Robolectric.setupContentProvider(CoreInitializer::class.java)
        val manager = FlipboardManager.instance
        assertEquals("0", manager.currentUser.userId)
        assertEquals("flipboard.activities.FirstLaunchCoverActivity", launch().component!!.className)

        // onboarding done with a signed-in user: the next start goes home
        manager.clearFirstLaunch()
        manager.switchUser(UserSessionManager("1234"))
        assertEquals("flipboard.gui.board.HomeCarouselActivity", launch().component!!.className)
    }
}
