package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.experiments.ExperimentManager
import flipboard.gui.Floater
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.subjects.PublishSubject
import java.io.IOException

/**
 * Ad tracking: impressions, clicks and metrics go to the ad server (FlintNetwork), and the ad's
 * own tracking URLs are requested as they are.
 */
object AdTracker {

    /** A placed ad: the ad, the creative asset chosen for it and the view showing it. */
    open class AdHolder @JvmOverloads constructor(@JvmField val ad: Ad, @JvmField val asset: Ad.Asset? = null) {
        @JvmField var view: View? = null
        /** The floating view of a persistent video ad. */
        @JvmField var floater: Floater<out View>? = null
        @JvmField var brandSafetyKeys: BrandSafetyKeys? = null
    }

    /** What became of an ad: seen, scrolled past without being seen, or never placed. */
    enum class TrackingEvent {
        IMPRESSION, SKIPPED, UNPLACED
    }

    @JvmField
    val log: Logger = Logger.getLogger("ads")

    private val adEventSubject = PublishSubject.create<Ad>()

    /** The ads whose metrics or clicks are reported, as they are. */
    val adEvents: Observable<Ad>
        get() = adEventSubject

    private fun <T> send(call: rx.Observable<T>) {
        ObservableHelper.subscribeOnIo(call).subscribe(EmptySubscriber())
    }

    private fun now() = System.currentTimeMillis()

    /**
     * Records an ad metric (e.g. "like") of a Flint ad.
     */
    @JvmStatic
    fun track(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) = trackAdMetric(metricValue, flintAd, usageOnly, isFromBriefing)

    /**
     * Records an ad metric (e.g. "like") of a Flint ad with the ad server.
     */
    @JvmStatic
    fun trackAdMetric(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) {
        log.debug("ad metric %s for %s", metricValue, flintAd?.ad_id)
        metricValue ?: return
        flintAd?.let { adEventSubject.onNext(it) }
        send(FlintClient.getNetwork().adMetric(metricValue, 0, now(), null, null, null, ExperimentManager.getExperimentList()))
    }

    @JvmStatic
    fun trackDisplay(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) = trackAdMetric(metricValue, flintAd, usageOnly, isFromBriefing)

    /** How long an ad was on screen, how many distinct items of it were seen and how often. */
    @JvmStatic
    fun track(metricValue: String?, durationMillis: Long, numUniquesDisplayed: Int?, numEngagements: Int?, isFromBriefing: Boolean) {
        metricValue ?: return
        send(FlintClient.getNetwork().adMetric(metricValue, durationMillis, now(), numUniquesDisplayed, numEngagements, null, ExperimentManager.getExperimentList()))
    }

    /** A counted metric of a video ad: the loops played, or the seconds watched. */
    @JvmStatic
    fun track(metricValue: String?, value: Int, flintAd: Ad?, usageOnly: Boolean, expandMode: Int?, isFromBriefing: Boolean) {
        metricValue ?: return
        send(FlintClient.getNetwork().adMetric(metricValue, value.toLong(), now(), null, null, expandMode, ExperimentManager.getExperimentList()))
    }

    @JvmStatic
    fun trackViewed(metricValue: String?, durationMillis: Long, numUniquesDisplayed: Int?, numEngagements: Int?, isFromBriefing: Boolean) = track(metricValue, durationMillis, numUniquesDisplayed, numEngagements, isFromBriefing)

    /**
     * Logs what became of an ad (once per ad): the ad server hears the event, and on an
     * impression the ad's tracking URLs are requested too.
     */
    @JvmStatic
    fun trackImpression(impressionValue: String?, event: TrackingEvent, trackingUrls: List<String>?, isFromBriefing: Boolean, ad: Ad?) {
        ad?.impressionLogged = true
        log.d("ad %s: %s", event, ad?.ad_id)
        if (impressionValue != null) {
            send(FlintClient.getNetwork().adImpression(impressionValue, event.name.lowercase(), now(), ExperimentManager.getExperimentList()))
        }
        if (event == TrackingEvent.IMPRESSION) {
            trackUrls(trackingUrls)
        }
    }

    @JvmStatic
    fun track(impressionValue: String?, event: TrackingEvent, trackingUrls: List<String>?, isFromBriefing: Boolean, ad: Ad?) = trackImpression(impressionValue, event, trackingUrls, isFromBriefing, ad)

    /** A tap on an ad: the ad server hears its click value and the click-tracking URLs are requested. */
    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, isFromBriefing: Boolean) {
        log.d("ad click %s", clickValue)
        flintAd?.let { adEventSubject.onNext(it) }
        if (clickValue != null) {
            send(FlintClient.getNetwork().adClick(clickValue, now(), ExperimentManager.getExperimentList()))
        }
        trackUrls(clickTrackingUrls)
    }

    @JvmStatic
    fun track(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, isFromBriefing: Boolean) = trackClick(clickValue, clickTrackingUrls, flintAd, isFromBriefing)

    /** Opens the ad's landing page. */
    @JvmStatic
    fun trackClickThrough(activity: Activity, section: Section?, flintAd: Ad?, url: String?) {
        url ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun track(activity: Activity, section: Section?, flintAd: Ad?, url: String?) = trackClickThrough(activity, section, flintAd, url)

    /** Requests each tracking URL once; the answers are not read. */
    @JvmStatic
    fun trackUrls(urls: List<String>?) {
        val client = FlipboardManager.instance.networkManager2.okHttpClient
        urls?.forEach { url ->
            val request = try {
                Request.Builder().url(url).build()
            } catch (e: IllegalArgumentException) {
                log.w("bad tracking url %s", url)
                return@forEach
            }
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    log.d("tracking url failed: %s", url)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
    }
}
