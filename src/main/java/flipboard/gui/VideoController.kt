/*
 * Drives muted ExoPlayer playback of one video URL inside a player view, with a play icon and a
 * loading indicator layered with it. The player is built when the player view attaches to a window
 * and released when it detaches, so bind must set the URL before attachment. setPlaying or a tap
 * on the icon starts playback from savedPosition and begins a progress poll. pause stores the
 * position, adds the elapsed time to totalPlayTime and stops the poll. Callbacks receive buffering
 * completion, progress percentages and, when setPlaying turns false, the total time played.
 */
package flipboard.gui

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.app.R
import flipboard.toolbox.AndroidUtil
import flipboard.util.Logger
import flipboard.util.VideoPolicy
import java.util.concurrent.TimeUnit
import rx.android.schedulers.AndroidSchedulers

class VideoController(private val playerView: PlayerView, private val playIcon: View, private val loadingView: View) {

    /**
     * Events go to the object passed to bind; clear sets it to null, after which no events are
     * delivered.
     */
    interface Callbacks {
        fun onBufferingComplete()
        fun onProgress(progressPercent: Float, totalPlayedMs: Long)
        fun onSessionEnd(totalPlayedMs: Long)
    }

    private var player: SimpleExoPlayer? = null
    private var mediaUri: Uri? = null
    private var callbacks: Callbacks? = null
    private var playing = false
    /**
     * startVideo sets this true and pause sets it false, and pause returns early while it is
     * false, so each start is matched by at most one pause.
     */
    private var paused = false
    private var progressSubscription: rx.Subscription? = null
    /**
     * Holds the elapsedRealtime of the last start, and 0 when no interval is running;
     * totalPlayTime sums finished intervals in milliseconds.
     */
    private var playStartTime = 0L
    private var totalPlayTime = 0L
    // -9223372036854775807 marks an unset time
    var savedPosition = -9223372036854775807L
        set(value) {
            // if the duration is unknown or the video nearly reached its end, just start from the beginning on replay
            val duration = player?.duration ?: -9223372036854775807L
            // Example: with duration 60000, a value of 59800 leaves 200 ms, which is under 500, so
            // 0 is stored; a value of 30000 is kept.
            if (duration == -9223372036854775807L || duration - value < 500L) {
                field = 0
            } else {
                field = value
            }
        }
    private val logger = Logger.registry.getLogger("video")

    init {
        playIcon.visibility = View.GONE
        loadingView.visibility = View.GONE
        // A tap fades the icon out before hiding it, while autoplay hides it at once.
        playIcon.setOnClickListener { startVideo(true) }
        // The player lives only while the view is attached. A position survives release only in
        // savedPosition, which only pause writes.
        playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                initializePlayer()
            }

            override fun onViewDetachedFromWindow(v: View) {
                releasePlayer()
            }
        })
    }

    /**
     * The buffered percentage is checked on every state change, so onBufferingComplete can fire
     * again on each later change once the buffer is full.
     */
    private val listener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // buffering
                2 ->
                    loadingView.visibility = View.VISIBLE
                // ready
                3 -> loadingView.visibility = View.GONE
                // ended
                4 -> {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                                "[${this@VideoController.hashCode()}] playback ended")
                    }
                    // Progress is reported as 100 percent before pausing. pause(false) leaves
                    // play-when-ready alone but still saves the position, stops the poll and adds
                    // the play time. The setter turns a position this close to the end into 0, so
                    // the next start replays from the beginning.
                    callbacks?.onProgress(100F, readCurrentPosition())
                    pause(false)
                }
            }
            val bufferingPercentage = player?.bufferedPercentage
            if (bufferingPercentage == 100) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                            "[${this@VideoController.hashCode()}] buffering complete")
                }
                callbacks?.onBufferingComplete()
            }
        }
    }

    /**
     * Both readers return the unset marker when no player exists, that is, before attachment or
     * after release.
     */
    private fun readCurrentPosition(): Long {
        return player?.currentPosition ?: -9223372036854775807L
    }

    private fun readDuration(): Long {
        return player?.duration ?: -9223372036854775807L
    }

    /**
     * Passes the same specs to all three views, so they are sized alike.
     */
    fun measure(width: Int, height: Int) {
        playerView.measure(width, height)
        playIcon.measure(width, height)
        loadingView.measure(width, height)
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        // resize modes of the player view: 4 = zoom, 0 = fit
        val exoPlayerScaleType =
                if (scaleType == ImageView.ScaleType.CENTER_CROP) 4
                else 0
        // Every scale type other than CENTER_CROP maps to fit.
        playerView.resizeMode = exoPlayerScaleType
    }

    fun bind(videoUrl: String, callbacks: Callbacks) {
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                    "[${hashCode()}] bind: $videoUrl")
        }
        playerView.visibility = View.VISIBLE
        playIcon.visibility = View.VISIBLE
        // Only the URI is stored here; initializePlayer builds the media source from it when the
        // view attaches.
        mediaUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    fun clear() {
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                    "[${hashCode()}] clear")
        }
        playerView.visibility = View.GONE
        playIcon.visibility = View.GONE
        loadingView.visibility = View.GONE
        mediaUri = null
        callbacks = null
        playStartTime = 0
        totalPlayTime = 0
        // This assignment goes through the setter; with no player the duration is unknown, so 0 is
        // stored.
        savedPosition = -9223372036854775807L
    }

    private fun initializePlayer() {
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                    "[${hashCode()}] initialize player")
        }
        // Guarded so that a repeated attach does not build a second player while one exists.
        if (player == null) {
            val trackSelector = com.google.android.exoplayer2.trackselection.DefaultTrackSelector(com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory())
            val player = SimpleExoPlayer.Builder(playerView.context).setTrackSelector(trackSelector).build()
            player.addListener(listener)
            playerView.player = player
            // Volume 0 keeps playback muted, and nothing in this class raises it.
            player.setVolume(0f)

            // The first element of the user-agent pair becomes the HTTP user agent.
            val userAgent = AndroidUtil.getUserAgentInfo(playerView.context).first
            // mediaUri!! throws if the view attaches before bind has set a URL, or after clear.
            val source = ProgressiveMediaSource.Factory(com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent)).createMediaSource(mediaUri!!)

            player.prepare(source)

            this.player = player
        }
    }

    private fun releasePlayer() {
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                    "[${hashCode()}] release player")
        }
        player?.release()
        // Clearing the reference lets the next attach build a fresh player.
        player = null
    }

    fun setPlaying(playing: Boolean) {
        // Starting needs a change from false to true plus permission from VideoPolicy. If the
        // policy refuses, playing still becomes true, so another true has no effect until a false
        // comes first.
        if (!this.playing && playing && VideoPolicy.canAutoPlay()) {
            startVideo()
        } else if (this.playing && !playing) {
            pause()
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                        "[${hashCode()}] session end, total play time: $totalPlayTime ms")
            }
            // Fires on every change from true to false, even when pause returned early, with a
            // running total that only clear resets.
            callbacks?.onSessionEnd(totalPlayTime)
        }
        this.playing = playing
    }

    private fun startVideo(animateIconOut: Boolean = false) {
        paused = true
        if (animateIconOut) {
            playIcon.animate().alpha(0f)
                    .withEndAction {
                        playIcon.visibility = View.GONE
                        playIcon.alpha = 1f
                    }
        } else {
            playIcon.visibility = View.GONE
        }
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                    "[${hashCode()}] start video at: $savedPosition")
        }
        // Without a player these calls do nothing, yet the start time and the poll still begin.
        player?.seekTo(savedPosition)
        player?.setPlayWhenReady(true)
        playStartTime = SystemClock.elapsedRealtime()
        // Polls every 400 ms, on the main thread where the player lives, until pause unsubscribes.
        // It skips positions of 0 or less.
        progressSubscription = rx.Observable.interval(400L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe {
            val currentPosition = readCurrentPosition()
            if (currentPosition > 0) {
                val duration = readDuration()
                // Example: position 15000 of duration 60000 gives 25 percent, while an unset
                // duration yields a negative percentage that the range check drops.
                val progressPercent = currentPosition * 100F / duration
                if (progressPercent in 0.0..100.0) {
                    callbacks?.onProgress(progressPercent, currentPosition)
                }
            }
        }
    }

    fun pause(pausePlayer: Boolean = true) {
        if (!paused) {
            return
        }

        paused = false
        playIcon.visibility = View.VISIBLE
        // Assigned through the setter, so a position within 500 ms of a known end is stored as 0.
        savedPosition = readCurrentPosition()
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.registry.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name,
                    "[${hashCode()}] pause video, current playback position: $savedPosition")
        }
        if (pausePlayer) {
            player?.setPlayWhenReady(false)
        }
        // Example: a start at 10000 and a pause at 13500 add 3500 ms; a start time of 0 adds
        // nothing.
        if (playStartTime != 0L) {
            totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
        }
        playStartTime = 0
        progressSubscription?.unsubscribe()
        progressSubscription = null
    }

    companion object {
        /**
         * Inflates the video layout into the given frame and builds a controller from three of its
         * children, found by id after inflation.
         */
        fun create(parentFrameLayout: FrameLayout): VideoController {
            LayoutInflater.from(parentFrameLayout.context).inflate(R.layout.video, parentFrameLayout)
            return VideoController(
                    parentFrameLayout.findViewById(R.id.video_player_view),
                    parentFrameLayout.findViewById(R.id.video_play_button),
                    parentFrameLayout.findViewById(R.id.video_loading_indicator))
        }
    }
}
