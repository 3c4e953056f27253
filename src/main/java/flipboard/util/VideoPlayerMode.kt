package flipboard.util

import flipboard.service.FlipboardManager

/** The video log of the util helpers (VideoLauncher). */
internal val log: Logger = Logger.getLogger("video")

/**
 * How YouTube videos open: 1 in the YouTube app, 2 in the app's own player, else in the browser.
 * Chosen with the `youtube_player_mode` preference; the YouTube app by default.
 */
fun playerMode(): Int = FlipboardManager.instance.sharedPreferences.getString("youtube_player_mode", "1")?.toIntOrNull() ?: 1
