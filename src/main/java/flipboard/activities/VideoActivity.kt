package flipboard.activities

import android.os.Bundle
import android.widget.FrameLayout
import flipboard.gui.VideoController

/**
 * The full-screen player of a video url (extra `video_url`), started by VideoLauncher. It plays
 * while the screen is in front and remembers how far the video got.
 */
class VideoActivity : FlipboardActivity() {
    lateinit var videoController: VideoController
    private lateinit var frame: FrameLayout
    /** The last progress the player reported, in percent. */
    var progressPercent = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frame = FrameLayout(this)
        setContentView(frame)
        videoController = VideoController.create(frame)
        videoController.bind(intent.getStringExtra("video_url") ?: "", object : VideoController.Callbacks {
            override fun onBufferingComplete() {}

            override fun onProgress(progressPercent: Float, totalPlayedMs: Long) {
                this@VideoActivity.progressPercent = progressPercent
            }

            override fun onSessionEnd(totalPlayedMs: Long) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // The player is built when the view attaches, which happens after the first onResume.
        frame.post { videoController.setPlaying(true) }
    }

    override fun onPause() {
        videoController.setPlaying(false)
        super.onPause()
    }
}
