/*
 * Wraps an ExoPlayer in a PlayerView without on-screen controls and drives it through play, pause
 * and stop. play does nothing until setPageActive(true). It builds the player on first use and
 * rebuilds it only when videoUrl changes; stop and detaching from the window release it. The
 * listener turns player events into VideoStateMessages on a subject that is read through
 * videoStateObservable, and it starts the progress poller. It also opens the span of watched time,
 * which stopTiming closes and adds to watchedMillis.
 */
package flipboard.gui

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import flipboard.toolbox.AndroidUtil
import rx.Observable
import rx.subjects.PublishSubject

/**
 * A video page of a carousel, played by ExoPlayer from [videoUrl]: it plays only while its page is
 * active, starts over at its end (counting the loops), tells its state changes and how far it
 * played (in percent), and adds up the seconds watched.
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class VideoState { Preparing, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState)

    /** Told how far the video played, in percent. */
    fun interface DurationCallback {
        fun onProgress(percent: Int)
    }

    private val playerView = PlayerView(context)
    private var player: SimpleExoPlayer? = null
    private var playerUrl: String? = null
    /**
     * A PublishSubject, so observers get only the states posted after they subscribe.
     */
    private val states = PublishSubject.create<VideoStateMessage>()
    private var durationCallback: DurationCallback? = null
    private var pageActive = false
    private var autoPlay = false
    /**
     * True by default, so a video that starts by itself stays muted until
     * setAutoPlayWithoutSound(false).
     */
    private var autoPlayWithoutSound = true
    private var watchedMillis = 0L
    /**
     * Start of the current playing span on the elapsedRealtime clock, or -1 when not playing.
     * totalWatchedTime adds the open span to watchedMillis: 4000 ms stored plus 2500 ms open gives
     * 6 seconds.
     */
    private var playingSince = -1L

    val videoStateObservable: Observable<VideoStateMessage>
        get() = states

    var videoUrl: String? = null

    var isMuted = true
        set(value) {
            field = value
            // With a player present, the volume changes at once; otherwise play applies it when it
            // builds one.
            player?.volume = if (value) 0f else 1f
        }

    /** How many times the video reached its end and started over. */
    var loopCount = 0
        private set

    /** Seconds watched, loops included. */
    val totalWatchedTime: Int
        get() = ((watchedMillis + if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0) / 1000).toInt()

    /**
     * Polls every 250 ms while playing. onIsPlayingChanged starts it and stopTiming removes it.
     * For example, position 30000 of 120000 ms reports 25.
     */
    private val progress = object : Runnable {
        override fun run() {
            // Once the player is released this returns before reposting, which ends the chain.
            val player = player ?: return
            // duration is not positive until it is known, so no percent is reported before then.
            if (player.duration > 0) {
                durationCallback?.onProgress((player.currentPosition * 100 / player.duration).toInt().coerceIn(0, 100))
            }
            postDelayed(this, 250)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> post(VideoState.Buffering)
                // READY while not playing means buffered but paused; when it is playing,
                // onIsPlayingChanged posts Playing instead.
                Player.STATE_READY -> if (player?.isPlaying != true) post(VideoState.Buffered)
                // At the end, 100 is reported because the poller may last have seen less. The
                // video then seeks to 0 and, with playWhenReady still set, plays again.
                Player.STATE_ENDED -> {
                    durationCallback?.onProgress(100)
                    loopCount++
                    player?.seekTo(0)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Opens a watched span; stopTiming closes it, whether called from here, pause or
                // stop.
                playingSince = SystemClock.elapsedRealtime()
                // This is View.post with a Runnable, unlike the VideoState overload below, so the
                // poller first runs on a later main-thread pass.
                post(progress)
                post(VideoState.Playing)
            } else {
                stopTiming()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            post(VideoState.Error)
        }
    }

    init {
        playerView.useController = false
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** Whether a video that starts by itself starts muted; when not, it starts with its sound. */
    fun setAutoPlayWithoutSound(autoPlayWithoutSound: Boolean) {
        this.autoPlayWithoutSound = autoPlayWithoutSound
    }

    fun setPageActive(active: Boolean) {
        pageActive = active
    }

    fun setDurationCallback(callback: DurationCallback) {
        durationCallback = callback
    }

    /** Plays [videoUrl] from where it stopped, if the page is active. */
    fun play() {
        val url = videoUrl ?: return
        // Without setPageActive(true) play does nothing, so an inactive page never starts.
        if (!pageActive) return
        // Autoplay with sound unmutes before the volume is applied below; otherwise isMuted keeps
        // its value.
        if (autoPlay && !autoPlayWithoutSound) {
            isMuted = false
        }
        var player = player
        // No player, or a new URL, means building one. The old player is released first, so two
        // players never hold resources at once.
        if (player == null || url != playerUrl) {
            player?.release()
            player = SimpleExoPlayer.Builder(context).build()
            player.addListener(listener)
            // The user agent goes into the HTTP source, so every media request sends it.
            val userAgent = AndroidUtil.getUserAgentInfo(context).first
            player.setMediaSource(ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent)).createMediaSource(Uri.parse(url)))
            player.prepare()
            playerView.player = player
            this.player = player
            playerUrl = url
            // Preparing is posted only when a new player is built, not when a paused one resumes.
            post(VideoState.Preparing)
        }
        player.volume = if (isMuted) 0f else 1f
        // playWhenReady starts playback now, or as soon as buffering ends; the listener then
        // reports Playing.
        player.playWhenReady = true
    }

    fun pause() {
        val player = player ?: return
        // Clearing playWhenReady keeps the player and its position, so the next play resumes from
        // there.
        player.playWhenReady = false
        // The listener may also call stopTiming; the second call adds nothing, since playingSince
        // is then -1.
        stopTiming()
        post(VideoState.Paused)
    }

    /** Lets the player go; the next [play] prepares the video again from its start. */
    fun stop() {
        val player = player ?: return
        // Timing is closed before release, so the last span is counted.
        stopTiming()
        player.release()
        this.player = null
        playerUrl = null
        post(VideoState.Stopped)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releasing on detach frees the player even when stop is never called.
        stop()
    }

    private fun stopTiming() {
        removeCallbacks(progress)
        // The -1 check keeps a second call from adding the same span twice.
        if (playingSince >= 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playingSince
            playingSince = -1
        }
    }

    private fun post(state: VideoState) {
        // Emits synchronously, on the calling thread, to every current observer.
        states.onNext(VideoStateMessage(state))
    }
}
