package flipboard.util

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.activities.FlipboardActivity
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
 * Job 33: a video url opens the video screen, whose player starts playing that url.
 */
@RunWith(RobolectricTestRunner::class)
class VideoLauncherTest {
    class Host : FlipboardActivity()

    @Test
    fun opensTheVideoScreenAndPlays() {
        val url = StandIn.connect() + "/video/clip.mp4"
        // Videos start by themselves on wifi (VideoPolicy).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        VideoLauncher.launchVideo(host, null, null, url, "test")
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().visible().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val player = screen.findViewById<PlayerView>(R.id.video_player_view).player!!
        assertTrue(player.playWhenReady)
        assertEquals(Uri.parse(url), player.currentMediaItem!!.playbackProperties!!.uri)
    }
}
