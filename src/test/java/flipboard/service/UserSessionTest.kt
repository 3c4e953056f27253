package flipboard.service

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import flipboard.app.CoreInitializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.FlapStubServer

/**
 * Job 29: signing in saves the user session to SQLite, syncs it with the server, and the next
 * start loads it again.
 */
@RunWith(RobolectricTestRunner::class)
class UserSessionTest {
    @After
    fun stopServer() = FlapStubServer.stop()

    @Test
    fun signedInSessionIsSavedSyncedAndReloaded() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", FlapStubServer.start(0)).commit()
        CoreInitializer.initialize(context)
        val manager = FlipboardManager.instance

        var result: FlipboardManager.LoginResult? = null
        manager.login("mira", "readmore1", true) { _, r, _ -> result = r }
        waitFor { result != null }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, result)
        val user = manager.currentUser
        assertTrue(user.isLoggedIn())

        // a followed section is written to the sections table and sent to the server
        user.addSection(Section("flipboard/topic%2Fbikes", "topic", "Bikes", "flipboard", null, false), true, true, "test", null)
        user.flushPendingState()
        waitFor { user.getRevision() > 0 && user.pendingUserState == null }
        assertTrue(user.getRevision() > 0)

        // the next start reads the same session from the database
        val reloaded = UserSessionManager(user.userId)
        assertNotNull(reloaded.getAccount("flipboard"))
        assertEquals(user.getRevision(), reloaded.getRevision())
        assertNotNull(reloaded.findSection("flipboard/topic%2Fbikes"))
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
