/*
 * Drives push handling against the server StandIn connects to. Each log-in moves the device's one
 * token to the account that logs in. Messages handed straight to the messaging service become
 * notifications, read back through the shadow of the notification manager. Opening a notification
 * replays its content intent in the URL handler, and the open's report is polled from the server's
 * usage list. Notifications are posted through the main looper, so the looper is idled after each
 * message before they are read.
 */
package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 28: the device's push token is registered with the server for the user who logs in (and
 * taken off the previous user's account), and a push message is shown as a notification unless
 * it has expired; a bad date is only logged, and opening a notification is reported.
 */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    /**
     * The callback's result and extra are captured and awaited. On success the extra is replaced
     * by null before comparing, so only a failure shows its extra in the assertion message.
     */
    private fun logIn(user: String, password: String) {
        var result: Pair<Any?, Any?>? = null
        FlipboardManager.instance.login(user, password, true) { _, r, extra -> result = r to extra }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED to null, StandIn.await("log-in of $user") { result }.let { if (it.first == FlipboardManager.LoginResult.SUCCEEDED) it.first to null else it })
    }

    /**
     * Returns the username of every server token entry holding this token, so a token left on an
     * earlier account shows up as a second name.
     */
    private fun tokenOwners(token: String) = StandIn.list("/push/tokens")
            .map { it.asJsonObject }.filter { it.get("token").asString == token }.map { it.get("username").asString }

    @Test
    fun tokenFollowsTheLoggedInUserAndMessagesAreShown() {
        StandIn.connect()
        logIn("mira", "readmore1")
        // The token is read once; the same device token is expected to move between the accounts.
        val token = FcmManager.fcmToken!!
        StandIn.await("mira's token") { tokenOwners(token).takeIf { it.contains("mira") } }
        assertEquals(listOf("mira"), tokenOwners(token))
        logIn("rosa", "bakebread")
        StandIn.await("rosa's token") { tokenOwners(token).takeIf { it.contains("rosa") } }
        // Asserting the whole list, not just that rosa is in it, shows mira's registration was
        // taken off rather than a second one added.
        assertEquals(listOf("rosa"), tokenOwners(token))

        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("uid" to "n1", "title" to "Tom Vale", "alert" to "Tom Vale started following you")))
        // n2 carries an expireAt and is the message left out, so only n1's title and text appear
        // among the shown notifications.
        service.onMessageReceived(RemoteMessage(mapOf("uid" to "n2", "alert" to "Yesterday's news", "expireAt" to "1000")))
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val shown = manager.allNotifications
        assertEquals(1, shown.size)
        assertEquals("Tom Vale", shown[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tom Vale started following you", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // a date that is no number is logged, and the message shows with the app's icon; opening it is reported
        StandIn.awaitConfig()
        // A dateSent that is no number must not stop the message: the single match below finds it.
        // Its usage_event_type comes back as the type of the open's report.
        service.onMessageReceived(RemoteMessage(mapOf("uid" to "n3", "alert" to "Science today", "dateSent" to "yesterday",
                "actionURL" to "flipboard://showSection/flipboard%2Ftopic%252Fscience", "usage_event_type" to "daily_digest")))
        shadowOf(Looper.getMainLooper()).idle()
        val digest = manager.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Science today" }
        assertTrue(digest.smallIcon.resId != 0)
        // The content intent's saved intent is run in FlipboardUrlHandler as a tap would, and the
        // open's report is found by its event_action.
        Robolectric.buildActivity(flipboard.service.FlipboardUrlHandler::class.java, shadowOf(digest.contentIntent).savedIntent).setup()
        assertEquals(1, manager.allNotifications.size)
        val opened = StandIn.await("the open's report") { StandIn.list("/usage").map { it.asJsonObject }.firstOrNull { it["event_action"].asString == "system_notification" } }
        assertEquals("daily_digest", opened["event_data"].asJsonObject["type"].asString)
        // a message with no link opens the app, and its open is reported too
        service.onMessageReceived(RemoteMessage(mapOf("uid" to "n4", "alert" to "Hello", "usage_event_type" to "welcome")))
        shadowOf(Looper.getMainLooper()).idle()
        val hello = manager.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Hello" }
        // n4 has no actionURL, so the handler must start the home carousel. Its report is matched
        // on event_data's type through safe calls, because not every usage entry has event_data.
        val handler = Robolectric.buildActivity(flipboard.service.FlipboardUrlHandler::class.java, shadowOf(hello.contentIntent).savedIntent).setup().get()
        assertEquals(flipboard.gui.board.HomeCarouselActivity::class.java.name, shadowOf(handler).nextStartedActivity.component!!.className)
        StandIn.await("the report") { StandIn.list("/usage").map { it.asJsonObject }.firstOrNull { it["event_data"]?.asJsonObject?.get("type")?.asString == "welcome" } }
    }
}
