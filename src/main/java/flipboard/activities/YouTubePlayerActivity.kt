package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * The in-app YouTube player (mode 2 of VideoLauncher). Without the YouTube player SDK it hands the
 * video (extra `youtube_video_id`) to the YouTube watch page and closes.
 */
class YouTubePlayerActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + intent.getStringExtra("youtube_video_id"))))
        finish()
    }
}
