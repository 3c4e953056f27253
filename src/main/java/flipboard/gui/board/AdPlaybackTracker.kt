/*
 * Reports video ad playback progress and user actions to AdTracker metrics, lists of tracking
 * URLs, a PlaybackListener and Firebase analytics. trackQuartileProgress turns a 0–100 percentage
 * into a quartile index. It then fires each not-yet-fired quartile from that index downward and
 * records it in a caller-owned BooleanArray, so repeated calls with the same array do not resend.
 * Pause, rewind and tap-to-expand keep no such record and send on every call. Listener callbacks
 * in the quartile path are posted through FlipboardManager, while tap-to-expand calls its listener
 * directly.
 */
package flipboard.gui.board

import android.content.Context
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.util.CrashReporter
import flipboard.video.PlaybackListener
import flipboard.video.VideoUtils

object AdPlaybackTracker {

    /**
     * Sends quartile metrics while maintaining track of the already fired metrics to prevent duplicates
     *
     * @param position              position in percent from 0 to 100
     * @param values                object containing the impression metric for each quartile
     * @param firedQuartileMetrics  whether a quartile metric has been fired for that quartile
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackQuartileProgress(item:FeedItem? = null, position: Int, values: AdMetricValues?, listener: PlaybackListener? = null, volume: Float = 0f, context: Context? = null,
                              trackings: List<Tracking>?, firedQuartileMetrics: BooleanArray,
                              overrideUrls: Boolean, overrideExperimentUrls: Boolean, playedPersistentVideoAd: Boolean = false) {
        // Out-of-range positions are reported to the crash reporter and ignored, and no quartile
        // is marked fired.
        if (position !in 0..100) {
            CrashReporter.reportException(IllegalStateException("Position percentage is wrong $position"))
            return
        }

        // Integer division maps 0–24 to 0, 25–49 to 1, 50–74 to 2 and 75–99 to 3, and only exactly
        // 100 maps to 4, so firedQuartileMetrics needs at least five entries; for example,
        // position 60 gives 2.
        val resultPosition = position / 25
        // walk back from the current quartile and stop at the first one whose metric has already been fired
        for (iPosition in (resultPosition downTo 0).takeWhile { !firedQuartileMetrics[it] }) {
            // Example: with fired flags [true,false,false,false,false] and position 80, the loop
            // visits 3, 2 and 1 and stops at 0, so skipped quartiles are sent late and in
            // descending order. If values is null, nothing is marked fired, so the same quartiles
            // are tried again on the next call.
            values?.let {
                firedQuartileMetrics[iPosition] = true
                AdTracker.trackAdMetric(it.getImpressionForPosition(iPosition), null, false, overrideExperimentUrls)
                // With null trackings only the AdTracker metric is sent, yet the quartile is still
                // marked fired, so its URLs, listener event and analytics are never sent later.
                trackings?.let {
                    when (iPosition) {
                        0 -> {
                            // Only the first Tracking entry that has a start list is used.
                            sendUrls(trackings.firstOrNull { it.start != null }?.start)
                            // Without a context, onStart receives a device volume of 0.
                            val deviceVolume = context?.let { VideoUtils.getDeviceVolume(context) } ?: 0f
                            FlipboardManager.instance.post { listener?.onStart(volume, deviceVolume) }
                            item?.flintAd?.let {ad ->
                                val trackingUrls = arrayListOf<String>().apply{
                                    ad.impression_tracking_urls?.let { urls -> addAll(urls)}
                                    item.vast?.ad?.impression?.let { urls -> addAll(urls) }
                                }
                                AdTracker.trackImpression(ad.impressionValue, AdTracker.TrackingEvent.IMPRESSION, trackingUrls, overrideExperimentUrls, ad)
                                FlipboardManager.instance.post{listener?.onImpression()}
                            }
                            if (playedPersistentVideoAd) {
                                FlipboardManager.instance.getFirebaseAnalytics().logEvent("see_persistent_video_ad", null)

                            }
                            FlipboardManager.instance.getFirebaseAnalytics().logEvent("playback_percent_0", null)
                        }
                        1 -> {
                            sendUrls(trackings.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance.post { listener?.onFirstQuartile() }
                            FlipboardManager.instance.getFirebaseAnalytics().logEvent("playback_percent_25", null)
                        }
                        2 -> {
                            sendUrls(trackings.firstOrNull { it.midpoint != null }?.midpoint)
                            FlipboardManager.instance.post { listener?.onMidpoint() }

                            FlipboardManager.instance.getFirebaseAnalytics().logEvent("playback_percent_50", null)
                        }
                        3 -> {
                            sendUrls(trackings.firstOrNull { it.thirdQuartile != null}?.thirdQuartile)
                            FlipboardManager.instance.post { listener?.onThirdQuartile() }

                            FlipboardManager.instance.getFirebaseAnalytics().logEvent("playback_percent_75", null)
                        }
                        4 -> {
                            sendUrls(trackings.firstOrNull{ it.complete != null }?.complete)
                            FlipboardManager.instance.post { listener?.onComplete() }

                            FlipboardManager.instance.getFirebaseAnalytics().logEvent("playback_percent_100", null)
                            if (playedPersistentVideoAd) {
                                FlipboardManager.instance.getFirebaseAnalytics().logEvent("persistent_video_ad_completed", null)
                            }
                        }
                    }
                }
            }
        }
    }


    @JvmStatic
    @Synchronized
    fun trackPause(values: AdMetricValues?, ad: Ad?, trackings: List<Tracking>?, overrideExperimentUrls: Boolean) {
        // Each call sends the pause metric and the first non-null pause URL list again.
        AdTracker.trackAdMetric(values?.pause, ad, true, overrideExperimentUrls)
        val tracking = trackings?.firstOrNull { it.pause != null }
        sendUrls(tracking?.pause)
    }

    @JvmStatic
    @Synchronized
    fun trackRewind(values: AdMetricValues?, ad: Ad?, overrideExperimentUrls: Boolean) {
        // Rewind sends only the AdMetricValues metric and no tracking URLs.
        AdTracker.trackAdMetric(values?.rewind, ad, true, overrideExperimentUrls)
    }

    @Synchronized
    fun trackTapToExpand(values: AdMetricValues?, ad: Ad?, listener: PlaybackListener? = null, trackings: List<Tracking>? = null, overrideExperimentUrls: Boolean) {
        AdTracker.trackAdMetric(values?.tap_to_expand, ad, true, overrideExperimentUrls )
        // Called synchronously on the caller's thread, unlike the posted quartile callbacks.
        listener?.onTapToExpand()
        val tracking = trackings?.firstOrNull{ it.fullscreen != null }
        sendUrls(tracking?.fullscreen)
    }

    /**
     * A null list is skipped, so trackings without the wanted event send nothing.
     */
    private fun sendUrls(urls: List<String>?){
        urls?.let{
            AdTracker.trackUrls(urls)
        }
    }

}
