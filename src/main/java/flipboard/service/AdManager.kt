/*
 * Fetches ads for a feed, optionally prerenders them, and hands each ready ad to a placement
 * callback supplied by the caller. Prerendering covers MRAID views and floating persistent-video
 * players. Placed ads live in a sorted index-to-holder map returned by getPlacedAds. This class
 * keeps only the single pending ad, a consumed-ad count, per-ad flag arrays and a gate that blocks
 * further loads. loadAndPlaceAd runs at most one request at a time, and the caller must call
 * consumePendingAd after really placing an ad, or the next load re-offers the same holder.
 * Persistent-video gating combines preference overrides, remote or service config, and a stored
 * last-seen timestamp.
 */
package flipboard.service

import android.content.Context
import android.support.v4.view.ViewCompat
import android.view.View
import androidx.core.content.edit
import flipboard.ads.AdQueryConfig
import flipboard.ads.ImpressionListener
import flipboard.experiments.RemoteConfig
import flipboard.gui.FloaterContainer
import flipboard.gui.FloatingAdView
import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.board.recycle
import flipboard.gui.section.item.NativeAdView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.service.AdTracker.AdHolder
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.CrashReporter
import flipboard.util.NativeAdHelper
import flipboard.util.UriUtil
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import rx.functions.Func1
import java.util.HashMap
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * A maxAds of -1 means no limit. getPlacedAds is invoked on every access, so the map belongs to
 * the caller, and view edits made here (tailMap clear) change it directly.
 */
class AdManager(
        val enabled: Boolean,
        private val maxAds: Int = -1,
        private val adQueryConfig: AdQueryConfig,
        private val persistentVideoEnabled: Boolean = false,
        private val getPlacedAds: () -> TreeMap<Int, AdHolder>) {
    /**
     * Set only after prerendering succeeds. Cleared by consumePendingAd or discardUnseenAds.
     */
    private var pendingAd: AdHolder? = null
    /**
     * Incremented only by consumePendingAd. It drives the maxAds limit, the pacing index and the
     * persistent-video restriction.
     */
    private var adsSeenCount = 0
    /**
     * Non-null while a request is in flight. doOnUnsubscribe resets it, and that is what allows
     * the next load.
     */
    private var subscription: Subscription? = null
    /**
     * Each ad key gets one five-slot array, created on first request and dropped by reset.
     */
    private val adFlags = HashMap<Ad, BooleanArray>()
    /**
     * Closed when a persistent-video floater is chosen. Reopened only by enablePlacement or reset.
     */
    private var placementAllowed = true

    companion object {
        fun isPersistentVideoEnabled(): Boolean {
            // An override of "1" forces this on and "2" forces it off. Any other number, including
            // the "0" default when the preference is absent, falls back to RemoteConfig. A
            // non-numeric value throws from toInt.
            return when ((ObservableHelper.getStringOrNull(getSharedPrefs2(), "override_enable_persistent_video_ad") ?: "0").toInt()) {
                1 -> true
                2 -> false
                else -> null
            } ?: RemoteConfig.showPersistentVideoAds
        }

        fun isDfpPersistentVideoEnabled(): Boolean {
            // Uses the same tri-state override as above, but falls back to the service config
            // flag.
            return when ((ObservableHelper.getStringOrNull(getSharedPrefs2(), "override_enable_dfp_persistent_video_ad") ?: "0").toInt()) {
                1 -> true
                2 -> false
                else -> null
            } ?: ConfigHelper.getConfig().enableBriefingDfpPersistentVideoAds
        }

        fun markPersistentVideoSeen() {
            // canShowPersistentVideo compares this timestamp against the frequency cap.
            getSharedPrefs2().edit { putLong("last_persistent_video_ad_seen", System.currentTimeMillis()) }
        }

        fun clearPersistentVideoSeen() {
            getSharedPrefs2().edit { remove("last_persistent_video_ad_seen") }
        }
    }

    val lastPlacedAdIndex: Int
        get() {
            // Returns the highest placed index, or -1 when nothing is placed.
            return getPlacedAds().lastEntry()?.key ?: -1
        }

    fun getPlacedAdsBetween(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdHolder> {
        // subMap returns a live view of the caller's map, not a copy.
        return getPlacedAds().subMap(startIndex, startInclusive, endIndex, endInclusive)
    }

    /**
     * For example, with maxAds 3, loading stops after three consumePendingAd calls.
     */
    private fun isLimitReached() = maxAds != -1 && adsSeenCount >= maxAds

    fun loadAndPlaceAd(
            context: Context,
            section: Section,
            adQueryFeedId: String,
            startIndex: Int,
            endIndex: Int,
            placedThreshold: Int,
            skipVideo: Boolean,
            floatingViewCoordinator: FloaterContainer,
            tryToPlaceAd: (AdHolder) -> Unit) {
        val isLoading = subscription != null
        val hasAdPastThreshold = lastPlacedAdIndex > placedThreshold
        // For example, with placedThreshold 20 and an ad already at index 25, nothing loads. Loads
        // also stop while placement is closed, a request is running or the limit is hit.
        if (!placementAllowed || isLoading || hasAdPastThreshold || isLimitReached()) return

        // An unconsumed prerendered ad is offered again instead of starting a new request.
        pendingAd?.let {
            tryToPlaceAd(it)
            return
        }

        // The experiment flag is read but its value is not used.
        FlipboardManager.instance.sharedPrefs.getBoolean("pref_key_enable_dfp_direct_request_experiment", false)

        val observable = if (RemoteConfig.enableAdQueryFromDfpOnly) {
            val ads = Ad()
            ads.ad_type = "native"
            ads.sub_type = "dfp_redirect"
            ads.item = FeedItem()
            ads.item.type = "dfp-redirect"

            val pacing = ConfigHelper.getConfig().adPacing["feed"]
            // adsSeenCount is clamped to the last pacing entry. For example, with pacing [3, 5, 8]
            // and 4 ads seen, the index is 2, giving 8. When pacing is missing, the ?. chains
            // below yield the default 7, and the index is not used.
            val valueIndex = if (pacing == null) 7 else (if (adsSeenCount < pacing.size) adsSeenCount else pacing.size - 1)
            ads.min_items_before_shown = pacing?.get(valueIndex)?.toInt() ?: 7
            ads.min_pages_before_shown = pacing?.get(valueIndex)?.toInt() ?: 7
            Observable.just(listOf(ads))
        } else {
            // AdsResultValidator turns a null or empty ad list into an error, so no holder reaches
            // placement.
            ObservableHelper.apiCall(fetchAds(adQueryFeedId, null, null, 0, null, null, null, null, null, null, null, enabled, true))
                    .doOnNext(AdsResultValidator)
                    .map(AdsExtractor)
        }

        subscription = observable
                .flatMap { NativeAdHelper.requestAds(it, startIndex, endIndex, enabled, canShowPersistentVideo(), isDfpPersistentVideoEnabled(), adQueryConfig, section) }
                .flatMap { holder ->
                    val ad = holder.ad
                    // Valid standard MRAID ads are rendered off screen first. The holder is
                    // emitted only once the view reports loaded. A timeout logs the ad as UNPLACED
                    // and reports the error.
                    if (ad.ad_type == "standard" && ad.item != null && ad.item.isMraidAd && ad.isValid) {
                        ObservableHelper.observeOnMain(ObservableHelper.create<AdHolder>(Emitter.BackpressureMode.BUFFER) { emitter ->
                            val mraidAdView = HomescreenMraidAdView(context)
                            mraidAdView.onMraidViewLoaded = {
                                emitter.onNext(holder)
                                emitter.onCompleted()
                            }
                            mraidAdView.setAd(ad.item)
                            holder.view = mraidAdView
                        })
                                .timeout(ServiceConfig.instance.briefingMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
                                .doOnError { logImpression(ad, ad.impression_tracking_urls, AdTracker.TrackingEvent.UNPLACED); CrashReporter.reportException(it) }
                    } else Observable.just(holder)
                }
                .let { ObservableHelper.observeOnMain(it) }
                .flatMap {
                    val feedItem = it.ad.item
                    val dfpUnifiedNativeAd = feedItem.dfpUnifiedNativeAd
                    val originalAdHolder = feedItem.refersTo

                    when {
                        // Placement closes before the floater is built, so no other ad loads while
                        // this persistent video is pending or showing.
                        it.ad.ad_type == "video" && isPersistentVideoEnabled() && !skipVideo && !floatingViewCoordinator.hasFloater() -> {
                            placementAllowed = false

                            ObservableHelper.create<AdHolder>(Emitter.BackpressureMode.BUFFER) { emitter ->
                                val floatingAdView = FloatingAdView(context)
                                floatingAdView.loadAd(this@AdManager, section, it.ad, true)
                                it.floater = floatingAdView

                                // Emits at once if the view is already laid out. Otherwise it
                                // emits on the first layout change, and the listener removes
                                // itself so it emits only once.
                                if (ViewCompat.isLaidOut(floatingAdView) && !floatingAdView.isLayoutRequested()) {
                                    emitter.onNext(it)
                                    emitter.onCompleted()
                                } else {
                                    floatingAdView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                            view.removeOnLayoutChangeListener(this)
                                            emitter.onNext(it)
                                            emitter.onCompleted()
                                        }
                                    })
                                }

                                // The floater is attached after the listener is registered, so the
                                // layout pass this triggers reaches the listener.
                                floatingViewCoordinator.attachFloater(floatingAdView)
                            }
                        }
                        // DFP persistent video also needs the referenced holder, whose click
                        // values, tracking URLs and flint ad drive click and impression tracking
                        // below.
                        it.ad.isDfpVideoAd && dfpUnifiedNativeAd != null && originalAdHolder != null && isDfpPersistentVideoEnabled() && !skipVideo && !floatingViewCoordinator.hasFloater() -> {
                            placementAllowed = false
                            ObservableHelper.create<AdHolder>(Emitter.BackpressureMode.BUFFER) { emitter ->
                                val nativeAdView = NativeAdView.create(context)
                                nativeAdView.adView.nativeAd = dfpUnifiedNativeAd
                                nativeAdView.setItem(feedItem)
                                nativeAdView.setOnClickListener {
                                    AdTracker.trackClick(originalAdHolder.clickValue, originalAdHolder.clickTrackingUrls, originalAdHolder.flintAd, true) }
                                nativeAdView.setOnSessionBegun {
                                    // The guard on impressionLogged keeps a replayed session from
                                    // marking the ad seen or logging it again.
                                    if (!it.ad.impressionLogged) {
                                        markPersistentVideoSeen()
                                        originalAdHolder.flintAd?.let { impression -> logImpression(impression, impression.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION) }
                                    }
                                }

                                val floatingAdView = nativeAdView.asFloater()
                                it.floater = floatingAdView

                                if (ViewCompat.isLaidOut(floatingAdView.view) && !floatingAdView.view.isLayoutRequested()) {
                                    emitter.onNext(it)
                                    emitter.onCompleted()
                                } else {
                                    floatingAdView.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                            view.removeOnLayoutChangeListener(this)
                                            emitter.onNext(it)
                                            emitter.onCompleted()
                                        }
                                    })
                                }

                                floatingViewCoordinator.attachFloater(floatingAdView)
                                // Dismissing this floater reopens placement. The FloatingAdView
                                // branch above sets no such action here.
                                floatingViewCoordinator.dismissAction = { enablePlacement() }
                            }
                        }
                        else -> Observable.just(it)
                    }
                }
                .doOnNext {
                    // Only store the pending ad after successfully prerendering.
                    pendingAd = it
                    // pendingAd is assigned before the callback, so a callback that places the ad
                    // can call consumePendingAd immediately.
                    tryToPlaceAd(it)
                }
                .doOnUnsubscribe { subscription = null }
                .subscribe(EmptySubscriber())
    }

    /**
     * Call only after the pending ad has actually been placed. It frees the slot and advances
     * pacing and the limit.
     */
    fun consumePendingAd() {
        pendingAd = null
        adsSeenCount++
    }

    /**
     * Drops the pending ad and every placed ad after fromIndex (exclusive). Each is recycled and
     * logged as UNPLACED unless its impression was already logged. Returns the removed indices.
     */
    fun discardUnseenAds(fromIndex: Int): Set<Int> {
        UriUtil.log("AdManager:discardUnseenAds")

        val allAdHolders = mutableListOf<AdHolder>()
        val discardedAdIndices = mutableSetOf<Int>()
        pendingAd?.run { allAdHolders.add(this) }
        pendingAd = null

        // tailMap is a live view, so the clear below removes these entries from the caller's map
        // too.
        val unseenAds = getPlacedAds().tailMap(fromIndex, false)
        unseenAds.forEach {
            discardedAdIndices.add(it.key)
            allAdHolders.add(it.value)
            it.value.recycle()
        }
        unseenAds.clear()

        allAdHolders.forEach {
            logImpression(it.ad, it.ad.impression_tracking_urls, AdTracker.TrackingEvent.UNPLACED)
        }

        return discardedAdIndices
    }

    fun getWebViewAdIndices(beforeIndex: Int): Set<Int> {
        val lastIndex = lastPlacedAdIndex
        if (lastIndex < 0) return setOf()

        // For example, with ads at 2, 5 and 12 and beforeIndex 10, the bound is 10, giving keys 2
        // and 5. The ad at lastIndex itself is never included, because the headMap bound is
        // exclusive.
        val webViewAds = getPlacedAds().headMap(min(beforeIndex, lastIndex), false).filter {
            it.value.ad.item.isAdWithWebView
        }
        if (webViewAds.isEmpty()) return setOf()

        return webViewAds.keys
    }

    /**
     * WebView ads are recycled but stay in the placed map. pendingAd and any in-flight request are
     * untouched.
     */
    fun reset() {
        adsSeenCount = 0
        getPlacedAds().values.filter {
            it.ad.item.isAdWithWebView
        }.forEach {
            it.recycle()
        }
        adFlags.clear()
        placementAllowed = true
    }

    fun stop() {
        reset()
        // Unsubscribing fires doOnUnsubscribe, which clears subscription.
        subscription?.unsubscribe()
    }

    fun enablePlacement() {
        placementAllowed = true
    }

    private fun canShowPersistentVideo(): Boolean {
        // The cap is in seconds, and an override of -1 (also the default) uses the service config
        // timeout. For example, with a cap of 300, an ad seen 200 seconds ago blocks another.
        val frequencyCap = (ObservableHelper.getStringOrNull(getSharedPrefs2(), "override_persistent_video_ad_frequency_cap") ?: "-1").toInt().let {
            if (it == -1) {
                ServiceConfig.instance.showPersistentVideoTimeoutSeconds.toLong()
            } else {
                it.toLong()
            }
        }
        // Any already-placed persistent video ad of an enabled kind blocks a new one.
        val lastPlacedVideoAd = getPlacedAds().values.find { isPersistentVideoEnabled() && it.ad.ad_type == "video" || isDfpPersistentVideoEnabled() && it.ad.isDfpVideoAd }
        val lastVideoAdSeen = getSharedPrefs2().getLong("last_persistent_video_ad_seen", 0)
        // When persistentVideoEnabled is set, only the first ad (nothing consumed yet) may be a
        // persistent video.
        return !(persistentVideoEnabled && adsSeenCount != 0)
                && lastPlacedVideoAd == null
                && (System.currentTimeMillis() - lastVideoAdSeen > (frequencyCap * 1000))
    }

    fun logImpression(ad: Ad, list: List<String>?, event: AdTracker.TrackingEvent, listener: ImpressionListener? = null) {
        // Ads already marked as logged are skipped, so repeated calls do not double-track.
        if (!ad.impressionLogged) {
            AdTracker.trackImpression(ad.impressionValue, event, list, enabled, ad)
            FlipboardManager.instance.onAdLogged { listener?.onImpressionLogged() }
        }
    }

    fun getAdFlags(ad: Ad): BooleanArray {
        // The same array is returned for every call with an equal ad key, so callers share and
        // mutate it.
        return adFlags.getOrPut(ad, { BooleanArray(5) })
    }

    private object AdsResultValidator : Action1<FlintObject> {
        override fun call(result: FlintObject) {
            // Throwing inside doOnNext turns the response into an onError for the load chain.
            if (result.ads == null || result.ads.isEmpty()) {
                throw RuntimeException("No ads in result object")
            }
        }
    }

    private object AdsExtractor : Func1<FlintObject, List<Ad>?> {
        /**
         * This runs after the validator, so the list is non-null and non-empty here.
         */
        override fun call(result: FlintObject) = result.ads
    }
}
