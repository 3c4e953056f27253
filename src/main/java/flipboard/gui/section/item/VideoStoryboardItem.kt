/*
 * Shows a storyboard video as a full-bleed carousel page, optionally with a MultiPageItemView
 * overlay on top of it. bind resets per-item state (overlays and quartile flags), sets the video
 * URL only when autoplay is allowed, subscribes to video state to toggle the progress spinner, and
 * registers a duration callback that reports quartile progress. setCarouselPageActive drives
 * playback: with autoplay it plays or pauses, and without it it shows a play button that sets the
 * URL and plays on tap. Leaving the page pauses the video and reports loop and watch-time metrics,
 * and reportPlayback sends the same metrics while the view is visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.ads.VastUtil
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.gui.board.AdPlaybackTracker
import flipboard.gui.section.CarouselPageView
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.toolbox.activation.ActiveStateListener
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.util.CrashReporter
import flipboard.util.VideoPolicy
import flipboard.util.VisibilityHelper
import flipboard.util.VisibilityHelper.VisibilityListener

class VideoStoryboardItem(context: Context) : FrameLayout(context), CarouselPageView, FeedItemView, ActiveStateListener, VisibilityListener {
    private val visibilityHelper = VisibilityHelper(this)
    private lateinit var feedItem: FeedItem
    private var overlayItem: MultiPageItemView? = null
    /**
     * Views this item added to videoFrame; bind removes them so overlays from a previous item do
     * not pile up when the view is reused.
     */
    private val overlayViews = ArrayList<View>()
    /**
     * This mutable array is handed to trackQuartileProgress on every duration callback. It is
     * reset on each bind.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)

    private val videoView: FLFlippableVideoView by bindView(R.id.storyboard_video_view)

    private val videoFrame: FrameLayout by bindView(R.id.storyboard_video_frame)

    val progressBar: ProgressBar by bindView(R.id.storyboard_progress_bar)

    val playButton: android.view.View by bindView(R.id.storyboard_video_play_button)

    init {
        // Inflation must come first, because the bindView properties, including playButton just
        // below, look up children of this layout.
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        playButton.setOnClickListener {
            playButton.visibility = View.GONE
            // The URL is set here because bind leaves it unset when autoplay is not allowed.
            videoView.videoUrl = getItem()?.customizerVideoUrl
            videoView.play()
        }
    }

    override fun isFullBleed(): Boolean {
        return true
    }

    override fun getView(): VideoStoryboardItem {
        return this
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item

        // Remove any overlay views added to the video frame previously
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        overlayItem = null
        // Clears the shared flags so quartile progress starts over for the new item.
        flags.fill(false)

        if (VideoPolicy.canAutoPlay()) {
            videoView.videoUrl = item.customizerVideoUrl
        }
        videoView.isMuted = true
        val renderHints = feedItem.itemRenderHints
        // Autoplay without sound defaults to true when the item has no render hints.
        videoView.setAutoPlayWithoutSound(renderHints == null || renderHints.autoplayWithoutSound)
        // Clicks are tracked only for items with video info; otherwise the frame ignores taps.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener(ItemClickListener(item))
        } else {
            videoFrame.isClickable = false
        }
        videoView.videoStateObservable.subscribe(object : SimpleSubscriber<VideoStateMessage>() {
            override fun onNext(videoStateMessage: VideoStateMessage) {
                when (videoStateMessage.state) {
                    VideoState.Playing, VideoState.Paused, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = View.GONE
                    VideoState.Preparing, VideoState.Buffering -> {
                        // While the play button is showing, the spinner stays hidden even if the
                        // player is preparing or buffering.
                        if (playButton.visibility != View.VISIBLE) {
                            progressBar.visibility = View.VISIBLE
                        }
                    }
                    // Errors are sent to the crash reporter, and the spinner is left as it was.
                    VideoState.Error -> CrashReporter.reportException(IllegalStateException("Error playing video"))
                }
            }
        })

        videoView.setDurationCallback(FLFlippableVideoView.DurationCallback {
            // The same flags array is passed on every call, so its state carries over between
            // callbacks until the next bind clears it.
            duration -> AdPlaybackTracker.trackQuartileProgress(null, duration, feedItem.metricValues, null, 0f,
                null, VastUtil.getTrackingUrls(feedItem.vast), flags, false, false, false)
        })

        val overlays = feedItem.overlayCustomizations
        if (overlays != null && !overlays.isEmpty()) {
            val overlayItem = MultiPageItemView(context)
            // The overlay is bound to the same section and item at index 0 and added above the
            // video; setCarouselPageActive keeps it in step with this page.
            overlayItem.index = 0
            overlayItem.bind(section, item)
            videoFrame.addView(overlayItem)
            overlayViews.add(overlayItem)
            this.overlayItem = overlayItem
        }
    }

    override fun reportImpression() {}

    override fun reportPlayback(l: Long) {
        // Metrics are sent only while this view is visible.
        if (this.visibility == View.VISIBLE) {
            reportMetrics()
        }
    }

    private fun reportMetrics() {
        feedItem.metricValues?.loops?.let { logs ->
            val currentLoop = videoView.loopCount + 1
            AdTracker.track(logs, currentLoop, feedItem.flintAd, false, null, false)
            videoView.stop()
        }
        // Video playback duration metrics
        feedItem.metricValues?.playback_duration?.let { logs ->
            val currentPlayback = videoView.totalWatchedTime
            // A watched time of 1 or less is not reported.
            if (currentPlayback > 1) {
                AdTracker.track(logs, currentPlayback, feedItem.flintAd, false, null, false)
            }
        }
    }

    override fun setClickListener(id: Int, onClickListener: View.OnClickListener) {}

    override fun canClick(id: Int): Boolean {
        return true
    }

    override fun onActiveStateChanged(active: Boolean): Boolean {
        visibilityHelper.setActive(active)
        return active
    }

    override fun setCarouselPageActive(active: Boolean) {
        // The autoplay policy is read again on each change of activity, so a change since bind
        // takes effect here.
        val autoPlay = VideoPolicy.canAutoPlay()
        videoView.setPageActive(active)
        videoView.setAutoPlay(autoPlay)
        if (autoPlay) {
            playButton.visibility = View.GONE
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                reportMetrics()
            }
        } else {
            // Without autoplay, becoming active only shows the play button and hides the spinner;
            // playback waits for a tap.
            if (active) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                // Both policies pause and report metrics when the page becomes inactive.
                videoView.pause()
                reportMetrics()
            }
        }
        overlayItem?.setCarouselPageActive(active)
    }

    private class ItemClickListener(private val item: FeedItem) : View.OnClickListener {
        override fun onClick(view: View) {
            // Only tracks the click; nothing is opened.
            AdTracker.track(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
        }
    }
}
