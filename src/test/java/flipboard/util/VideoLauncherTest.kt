package flipboard.util

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import java.time.Duration
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.activities.VideoActivity
import flipboard.app.R
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.Shadows.shadowOf

/**
 * Job 33: a video item of the feed opens the video screen, whose player plays the item's clip and
 * reports its progress.
 */
@RunWith(RobolectricTestRunner::class)
class VideoLauncherTest {
    @Test
    fun videoItemOpensTheVideoScreenWhosePlayerReportsProgress() {
        // Videos start by themselves on wifi (VideoPolicy).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // a tap on the feed's video row opens the video screen on the item's clip
        val (feed, row) = StandIn.packageRow("flipboard/topic%2Fscience", "Watching a seed sprout")
        row.performClick()
        val intent = shadowOf(feed).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        val url = StandIn.baseUrl + "/video/science-7.mp4"
        assertEquals(url, intent.getStringExtra("video_url"))

        val screen = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val player = screen.findViewById<PlayerView>(R.id.video_player_view).player!!
        assertTrue(player.playWhenReady)
        assertEquals(Uri.parse(url), player.currentMediaItem!!.playbackProperties!!.uri)
        // as the clip plays, the player reports how far it got
        StandIn.await("the progress") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); screen.progressPercent.takeIf { it > 0f } }
    }
}
