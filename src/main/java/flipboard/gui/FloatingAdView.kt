/*
 * Builds a muted ExoPlayer for each loaded ad inside a fixed 16:9 frame and hands it to a
 * PlayerView that has no controls. The Floater host drives the shrinking through
 * setCollapseProgress, and it learns that the video has ended through onFloaterDismissListener.
 * Nothing plays and a tap does nothing until loadAd has run. The player lives only until the view
 * leaves the window.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.Section

/**
 * A persistent video ad: plays the ad's video (muted) in a frame that floats over the feed and
 * shrinks as it collapses. The first playback logs the ad's impression; a tap opens the ad;
 * the end of the video dismisses the floater.
 */
open class FloatingAdView(context: Context) : FrameLayout(context), Floater<FloatingAdView> {
    private val playerView = PlayerView(context).apply { useController = false }
    private var player: SimpleExoPlayer? = null
    private var ad: Ad? = null

    override val view: View get() = this
    /**
     * This is half the current height, so a floater 600 px tall collapses over 300 px of
     * scrolling.
     */
    override val collapseDistance: Int get() = height / 2
    override var onFloaterDismissListener: FloaterDismissListener? = null

    init {
        // The height is 9/16 of the screen width in whole pixels: a screen 1080 px wide gives 1080
        // * 9 / 16 = 607.
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, resources.displayMetrics.widthPixels * 9 / 16))
    }

    override fun setCollapseProgress(progress: Float) {
        // Progress is clamped to 0..1, so the scale runs from 1 down to a half: progress 0.6 gives
        // 0.7, and -0.2 is treated as 0. The pivot at the top-right corner keeps that corner in
        // place while the rest shrinks toward it.
        val scale = 1f - progress.coerceIn(0f, 1f) / 2
        pivotX = width.toFloat()
        pivotY = 0f
        scaleX = scale
        scaleY = scale
    }

    /** Loads the video of [ad] and, when [autoplay], starts it as soon as it can play. */
    fun loadAd(adManager: AdManager, section: Section, ad: Ad, autoplay: Boolean) {
        this.ad = ad
        val url = ad.video_info?.url ?: return
        // The earlier player is released before a new one is built, so a reloaded view does not
        // keep the old one running.
        player?.release()
        val exoPlayer = SimpleExoPlayer.Builder(context).build()
        exoPlayer.volume = 0f
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Each time playback starts while the ad's impressionLogged flag is false, the
                // persistent video is marked seen and the impression is logged.
                if (isPlaying && !ad.impressionLogged) {
                    AdManager.markPersistentVideoSeen()
                    adManager.logImpression(ad, ad.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION)
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    onFloaterDismissListener?.onDismiss()
                }
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        exoPlayer.playWhenReady = autoplay
        exoPlayer.prepare()
        playerView.player = exoPlayer
        player = exoPlayer
        // The listener is set again on every load, so a tap reports the latest ad. The item's
        // click value and tracking urls are used before the ad's own.
        setOnClickListener {
            val item = ad.item
            AdTracker.trackClick(item?.clickValue ?: ad.click_value, item?.clickTrackingUrls ?: ad.click_tracking_urls, ad, adManager.enabled)
            var host = context
            // Unwraps the context until it reaches an Activity. The click is tracked in every
            // case, but the click-through runs only when an Activity is found.
            while (host is ContextWrapper && host !is Activity) host = host.baseContext
            (host as? Activity)?.let { AdTracker.trackClickThrough(it, section, ad, item?.sourceURL) }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releasing frees the player on detach; a view that is attached again shows no video until
        // loadAd runs again.
        player?.release()
        player = null
    }
}
