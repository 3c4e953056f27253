package flipboard.service

import android.os.Looper
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Job 34: the offline sync refreshes a few sections, downloads their articles and images, and
 * reports completion only once all of them are done.
 */
@RunWith(RobolectricTestRunner::class)
class SectionSyncTest {
    class Host : FlipboardActivity()

    @Test
    fun syncsSectionsAndReportsCompletion() {
        val base = StandIn.connect()
        // The items' articles live on hosts a test can't reach: answer them with a server page.
        val network = FlipboardManager.instance.networkManager2
        NetworkManager::class.java.getDeclaredField("httpClient").apply { isAccessible = true }.set(network, network.httpClient.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(if (request.url().host().endsWith(".example")) request.newBuilder().url("$base/img/item-1.png").build() else request)
        }.build())
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val sections = listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fdesign").map {
            FlipboardManager.instance.user.getOrCreateSection(it, "topic", null, "flipboard", null, false)
        }
        val sync = SectionSync(activity, sections)
        sync.startSync()
        val dialog = StandIn.await("the sync's result") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.supportFragmentManager.findFragmentByTag("success") as DialogFragment?
        }
        assertEquals(R.string.sync_complete, dialog.arguments!!.getInt("title"))
        assertTrue(sections.all { it.items.isNotEmpty() })
        assertTrue(sync.startedCount > 2 * sections.size)
        assertEquals(sync.startedCount, sync.completedCount)
    }
}
