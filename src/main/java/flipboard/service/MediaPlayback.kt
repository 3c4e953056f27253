/*
 * Keeps a single MediaPlayer and the key of the item it plays. Each play call replaces both, and
 * stop clears both. Items are keyed by their id, or by their media URL when the id is null.
 * Listeners get (key, true) once the player is set up and preparing, and (key, false) whenever
 * stop clears a key.
 */
package flipboard.service

import android.media.AudioManager
import android.media.MediaPlayer
import flipboard.model.AudioItem
import flipboard.util.Logger

/** The app's audio player (one item at a time). */
val FlipboardManager.mediaPlayback: MediaPlayback get() = MediaPlayback

/**
 * Plays the audio of a feed's audio item, one at a time, and tells its listeners (item id,
 * playing) when an item starts or stops.
 */
object MediaPlayback {
    private var player: MediaPlayer? = null
    private var playingId: String? = null
    private val listeners = mutableListOf<(String, Boolean) -> Unit>()

    fun isPlaying(item: AudioItem<*>): Boolean = playingId != null && playingId == itemKey(item)

    fun play(item: AudioItem<*>, section: Section) {
        // Releasing the previous player first means listeners hear that the old item stopped
        // before the new one is reported playing.
        stop()
        val key = itemKey(item)
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        playingId = key
        try {
            @Suppress("DEPRECATION")
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(item.mediaUrl)
            mediaPlayer.setOnPreparedListener { it.start() }
            // The identity check ignores callbacks from a player already replaced by a later play
            // call, so a stale player cannot stop the new item.
            mediaPlayer.setOnCompletionListener { if (player === it) stop() }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mediaPlayer.setOnErrorListener { mp, _, _ -> if (player === mp) stop(); true }
            mediaPlayer.prepareAsync()
            notify(key, true)
        } catch (e: Exception) {
            Logger.main.warning("cannot play %s in %s: %s", item.mediaUrl, section.remoteId, e)
            stop()
        }
    }

    fun stop() {
        val stopped = playingId
        player?.release()
        player = null
        playingId = null
        if (stopped != null) {
            notify(stopped, false)
        }
    }

    fun addPlaybackStateListener(listener: (String, Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removePlaybackStateListener(listener: (String, Boolean) -> Unit) {
        listeners.remove(listener)
    }

    private fun itemKey(item: AudioItem<*>): String = item.id ?: item.mediaUrl

    /**
     * Iterating over a copy lets a listener add or remove listeners during its callback without a
     * ConcurrentModificationException.
     */
    private fun notify(id: String, playing: Boolean) = listeners.toList().forEach { it(id, playing) }
}
