/*
 * Turns ad descriptions from a feed into loaded AdHolders, either through the Facebook native SDK,
 * through the Google Mobile Ads DFP SDK (banner/MRAID, or a unified request that accepts a native
 * ad or a banner), or by wrapping first-party ad items directly. requestAds chains one requestAd
 * per candidate so that each failure falls through to the next ad, and AdObservableBuilder picks
 * the path from the ad type, the item flags and the ad hints. Each SDK path creates a serialized
 * ReplaySubject that the SDK callback fills with the mutated AdHolder and then completes or
 * errors, so a result that arrives before subscription is not lost; both DFP paths also apply a
 * timeout. Results are shaped into "native-ad" wrapper FeedItems whose refersTo holds the
 * displayable item. preTagDfp sends a fire-and-forget request that goes through the same targeting
 * builder.
 */
package flipboard.util

import com.facebook.ads.Ad as FacebookAd
import com.facebook.ads.AdError
import com.facebook.ads.AdListener as FacebookAdCallback
import com.facebook.ads.NativeAd as FacebookNativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener
import com.google.android.gms.ads.formats.PublisherAdViewOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import rx.subjects.ReplaySubject
import flipboard.ads.AdQueryConfig
import flipboard.gui.section.FlipboardItemHelper
import flipboard.gui.section.item.PublisherAdItem
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdTracker
import flipboard.service.AdTracker.AdHolder
import flipboard.service.ConfigHelper
import flipboard.service.ConnectionTypeHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import rx.Observable
import rx.functions.Func1
import rx.subjects.SerializedSubject

/**
 * - preTagDfp -> requestDfpPretagRequest (all)
 * - requestAds -> requestAd -> requestDfpMraidAd
 * - requestAds -> requestAd -> requestDfpNativeAd -> requestDfpMraidAd
 * - requestAds -> requestAd -> requestFacebookAdInstance
 * - requestDfpMraidAd -> requestDfpPretagRequest
 * - requestDfpNativeAd -> requestDfpPretagRequest
 * - requestDfpRedirectAd -> requestAd -> requestDfpNativeAd
 * - requestDfpNativeAd -> requestDfpMraidAd -> requestDfpPretagRequest
 */
object NativeAdHelper {
    /**
     * Native listener for pretag requests: the loaded native ad is logged and is not kept or shown
     * anywhere.
     */
    private object PreTagNativeListener : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd?) {
            if (AdTracker.log.isEnabled) {
                AdTracker.log.d("DFP pre-tagging received an native ad")
            }
        }
    }

    /**
     * Banner counterpart of PreTagNativeListener; preTagDfp registers it only when it is given a
     * non-empty size list, and it also only logs.
     */
    private object PreTagBannerListener : OnPublisherAdViewLoadedListener {
        override fun onPublisherAdViewLoaded(publisherAdView: PublisherAdView?) {
            if (AdTracker.log.isEnabled) {
                AdTracker.log.d("DFP pre-tagging received an banner ad")
            }
        }
    }

    /**
     * Bridges Facebook native ad callbacks into the subject returned by requestFacebookAdInstance.
     * The adHolder passed in is mutated and emitted, so callers receive the instance they
     * supplied; isFromBriefing is only forwarded to click tracking.
     */
    private class FacebookAdListener(private val subject: SerializedSubject<AdHolder, AdHolder>, private val adHolder: AdHolder, private val nativeAd: FacebookNativeAd, private val isFromBriefing: Boolean) : FacebookAdCallback {
        override fun onError(ad: FacebookAd, adError: AdError?) {
            // A null AdError still produces an error message, so the subject terminates on this
            // callback either way.
            val message = if (adError != null) {
                StringFormatter.format("Facebook error %s (%s)", adError.errorMessage, adError.errorCode)
            } else {
                "Facebook error, error object is null"
            }
            // Emitting an error rather than nothing is what lets requestAds fall through to the
            // next candidate ad via onErrorResumeNext.
            subject.onError(IOException(message))
        }

        override fun onAdLoaded(ad: FacebookAd) {
            AdTracker.log.d("native facebook ad loaded")
            // The holder's item is replaced by the wrapper built from the loaded native ad before
            // emission, so subscribers see the populated item.
            adHolder.ad.item = createFacebookNativeItem(nativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }

        override fun onAdClicked(ad: FacebookAd) {
            // Clicks are tracked with the Ad-level click value and URLs, unlike the DFP banner
            // listener, which reads them from the item.
            AdTracker.trackClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, isFromBriefing)
            AdTracker.log.d("native facebook ad clicked")
        }

        override fun onLoggingImpression(ad: FacebookAd?) {
        }
    }

    /**
     * Highest configured minimum version that still counts as supported for briefing (teaser) DFP
     * requests; isVersionSupported compares against it.
     */
    private const val DFP_MIN_APP_VERSION_BRIEFING_BANNER_DEFAULT = "3.1.0"

    /**
     * Same ceiling for non-briefing DFP requests.
     */
    private const val DFP_MIN_APP_VERSION_BANNER_DEFAULT = "4.2.7"


    /**
     * Builds two FeedItems: an inner "post" carrying the Facebook ad's title, body, social
     * context, call to action and cover image, and an outer "native-ad" wrapper whose refersTo
     * points at the post. Both carry the same adHolder, and the wrapper also keeps the native ad
     * object. Ids derive from the Facebook ad id; for example, id X gives the post
     * "synthetic-facebook-ad-postX" and the wrapper "ad-X".
     */
    @JvmStatic
    fun createFacebookNativeItem(facebookAd: FacebookNativeAd, adHolder: AdHolder): FeedItem {
        val feedItem = FeedItem()
        feedItem.id = "synthetic-facebook-ad-post" + facebookAd.id
        feedItem.type = "post"
        val adCoverImage = facebookAd.adCoverImage

        feedItem.title = facebookAd.adTitle
        feedItem.strippedExcerptText = facebookAd.adBody
        feedItem.authorDisplayName = facebookAd.adSocialContext
        feedItem.callToActionText = facebookAd.adCallToAction

        val image = Image(url = adCoverImage.url).apply {
            original_width = adCoverImage.width
            original_height = adCoverImage.height
        }

        // Ads offer no share, like or reply actions, and the caret menu is hidden.
        feedItem.canShareLink = false
        feedItem.canShare = false
        feedItem.canLike = false
        feedItem.canReply = false

        feedItem.hideCaretIcon = true
        feedItem.image = image

        feedItem.adHolder = adHolder

        // wrap the post in a native ad item
        val facebookNativeAdItem = FeedItem()
        facebookNativeAdItem.type = "native-ad"
        facebookNativeAdItem.refersTo = feedItem
        facebookNativeAdItem.id = "ad-" + facebookAd.id
        facebookNativeAdItem.facebookNativeAd = facebookAd
        facebookNativeAdItem.adHolder = adHolder

        return facebookNativeAdItem
    }

    /**
     * Wraps a first-party item in a "native-ad" item that reuses the inner item's id, so wrapper
     * and inner item share one id, unlike the synthetic Facebook and DFP items, which prefix
     * theirs.
     */
    private fun decorateAdItem(item: FeedItem, adHolder: AdHolder): FeedItem {
        item.hideCaretIcon = true
        val feedItem = FeedItem()
        feedItem.type = "native-ad"
        feedItem.refersTo = item
        feedItem.id = item.id
        feedItem.adHolder = adHolder
        return feedItem
    }

    /**
     * Maps a DFP UnifiedNativeAd onto a "native-adx" FeedItem and wraps it, giving the same
     * two-level shape as createFacebookNativeItem. The wrapper id comes from the Ad's ad_id, while
     * the inner id uses the native ad's hashCode.
     */
    private fun createDfpNativeItem(unifiedNativeAd: UnifiedNativeAd, adHolder: AdHolder): FeedItem {
        val feedItem = FeedItem()
        feedItem.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
        feedItem.type = "native-adx"
        feedItem.dfpUnifiedNativeAd = unifiedNativeAd
        feedItem.title = unifiedNativeAd.headline.nullIfPlaceholder()
        feedItem.strippedExcerptText = unifiedNativeAd.body.nullIfPlaceholder()
        feedItem.authorDisplayName = unifiedNativeAd.advertiser.nullIfPlaceholder()
        feedItem.callToActionText = unifiedNativeAd.callToAction.nullIfPlaceholder()

        // only the first image is used
        val nativeAdImage = unifiedNativeAd.images.firstOrNull()
        // With no images the inner item has no image at all; the drawable's intrinsic size fills
        // in the original width and height.
        if (nativeAdImage != null) {
            val image = Image(url = nativeAdImage.uri.toString())
            image.drawable = nativeAdImage.drawable
            image.apply {
                original_width = nativeAdImage.drawable.intrinsicWidth
                original_height = nativeAdImage.drawable.intrinsicHeight
            }
            feedItem.image = image
        }

        feedItem.adHolder = adHolder

        // wrap the ad in a native ad item
        val nativeAdItem = FeedItem()
        nativeAdItem.type = "native-ad"
        nativeAdItem.refersTo = feedItem
        nativeAdItem.id = "ad-" + adHolder.ad.ad_id
        nativeAdItem.dfpUnifiedNativeAd = unifiedNativeAd
        nativeAdItem.adHolder = adHolder

        return nativeAdItem
    }

    /**
     * Maps the literal "_" to null, so a text asset consisting of a single underscore is stored as
     * if it were missing; any other value, including null, passes through unchanged.
     */
    private fun String?.nullIfPlaceholder(): String? = if (this == "_") null else this

    /**
     * Tries each candidate ad in list order and emits the first one that loads. Each later
     * requestAd runs its builder only when subscribed, which onErrorResumeNext does only after the
     * previous request errors. Example: for [A, B, C], A failing moves on to B, B failing moves on
     * to C, and C failing yields a holder for C with ad_type set to Ad.TYPE_NO_AD. The list must
     * not be empty, because ads[0] is read unconditionally.
     */
    @JvmStatic
    fun requestAds(ads: List<Ad>, clientWidthPx: Int, clientHeightPx: Int, allowDfpTeaser: Boolean, allowVideoAd: Boolean, isVideoReady: Boolean, adQueryConfig: AdQueryConfig, section: Section? = null, defaultAdHints: FeedItem? = null): Observable<AdHolder> {
        // When open measurement is disabled in config, verification scripts are cleared from every
        // candidate before any request starts.
        if (ConfigHelper.getConfig().disableOpenMeasurementSDK) {
            ads.forEach { ad ->
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }

        var observable = requestAd(ads[0], clientWidthPx, clientHeightPx, allowDfpTeaser, allowVideoAd, isVideoReady, adQueryConfig, section, defaultAdHints)
        for (i in 1 until ads.size) {
            observable = observable.onErrorResumeNext(requestAd(ads[i], clientWidthPx, clientHeightPx, allowDfpTeaser, allowVideoAd, isVideoReady, adQueryConfig, section, defaultAdHints))
        }
        // The final fallback changes the last Ad in place rather than creating a new one, so any
        // caller holding that Ad sees its type change.
        val networkAdObservable = observable.onErrorReturn {
            val ad = ads.last()
            ad.ad_type = Ad.TYPE_NO_AD
            AdHolder(ad)
        }
        return networkAdObservable.applySchedulers()
    }

    /**
     * Requests a DFP ad for an explicit unit id without an Ad from the feed. A synthetic native Ad
     * with sub_type "dfp_redirect" is built and fed through requestAd, where it matches the
     * redirect branch. Passing preloadImage = false keeps dfpUnitId from being replaced by a unit
     * found in the section's hints, and the sub_type keeps pretagging data off the Ad.
     */
    fun requestDfpRedirectAd(section: Section, dfpUnitId: String, clientWidthPx: Int, clientHeightPx: Int): Observable<AdHolder> {
        val ad = Ad()
        ad.ad_type = "native"
        ad.sub_type = "dfp_redirect"
        ad.item = FeedItem("dfp-redirect")
        ad.item.dfp_unit_id = dfpUnitId

        return requestAd(ad, clientWidthPx, clientHeightPx, allowDfpTeaser = false, allowVideoAd = true, isVideoReady = false, section = section, preloadImage = false)
    }

    /**
     * Defers all work to AdObservableBuilder by flatMapping over a single-item Observable, so
     * choosing and starting a request happens only on subscription, downstream of observeOnMain.
     */
    private fun requestAd(ad: Ad, clientWidthPx: Int, clientHeightPx: Int, allowDfpTeaser: Boolean, allowVideoAd: Boolean, isVideoReady: Boolean, adQueryConfig: AdQueryConfig = AdQueryConfig(), section: Section? = null, defaultAdHints: FeedItem? = null, preloadImage: Boolean = true): Observable<AdHolder> {
        val adObservable = Observable.just(ad)

        return adObservable.observeOnMain().flatMap(AdObservableBuilder(ad, defaultAdHints, section, clientWidthPx, clientHeightPx, adQueryConfig, allowDfpTeaser, allowVideoAd, isVideoReady, preloadImage))
    }

    /**
     * Func1 used by requestAd. Given an ad, it resolves ad hints and a DFP unit, computes banner
     * sizes and targeting, and selects a request path from the ad type and item flags. It then
     * attaches brand-safety keys when the ad names a brand-safety set.
     */
    private class AdObservableBuilder(private val ad: Ad,
                                      private val defaultAdHints: FeedItem?,
                                      private val section: Section?,
                                      private val clientWidthPx: Int,
                                      private val clientHeightPx: Int,
                                      private val adQueryConfig: AdQueryConfig,
                                      private val allowDfpTeaser: Boolean,
                                      private val allowVideoAd: Boolean,
                                      private val isVideoReady: Boolean,
                                      private val preloadImage: Boolean) : Func1<Ad, Observable<AdHolder>> {
        /**
         * The argument is the same instance captured as this.ad, because requestAd emits exactly
         * that ad; the captured one is used throughout.
         */
        override fun call(ad: Ad): Observable<AdHolder> {
            val adHolder = AdHolder(this.ad)
            val adHintsFeedItem: FeedItem? = defaultAdHints
            // Hints from defaultAdHints take precedence; the section's meta hints are used only
            // when there is no default item or that item has no hints.
            var adHints: AdHints? = adHintsFeedItem?.adhints
            if (adHintsFeedItem == null || adHints == null) {
                adHints = section?.meta?.adHints
            }
            var dfpAdUnit: AdUnit? = null
            if (adHints != null) {
                dfpAdUnit = findDfpAdUnit(adHints)
            }
            // Sizes are computed for every ad, including non-DFP ones, because they are also
            // stored for pretagging below.
            val dfpBannerSizes = buildBannerSizes(clientWidthPx, clientHeightPx, adQueryConfig, allowDfpTeaser)
            // kvs is copied, so adding persistent_video never changes the unit's own map; with no
            // unit the map starts empty.
            val targetingMap = dfpAdUnit?.kvs?.toMutableMap() ?: LinkedHashMap()
            var blockedDfpCategories: List<String>? = null
            // With video already playing, the request is tagged persistent_video=1; if video ads
            // are also disallowed, the "video" category is excluded.
            if (isVideoReady) {
                targetingMap["persistent_video"] = "1"
                if (!allowVideoAd) {
                    blockedDfpCategories = listOf("video")
                }
            }

            // Keep ad hints, sizes and category exclusions on the ad for pretagging.
            if (this.ad.sub_type != "dfp_redirect") {
                // Redirect ads skip this step, so the synthetic Ad from requestDfpRedirectAd
                // carries no pretagging data.
                this.ad.pretaggingAdHints = adHints
                this.ad.pretaggingAdSizes = dfpBannerSizes
                this.ad.pretaggingCategoryExclusionValues = blockedDfpCategories
            }
            // Branches are tested in order and the first match wins; allowDfpTeaser is passed as
            // isFromBriefing to every SDK path.
            val adObservable: Observable<AdHolder> = when {
                this.ad.ad_type == "native_facebook" -> requestFacebookAdInstance(adHolder, allowDfpTeaser)
                this.ad.ad_type == "standard" && this.ad.item.isMraidAdx -> requestDfpMraidAd(adHolder, allowDfpTeaser, sizes = dfpBannerSizes)
                // Native adx items are requested with no banner sizes. If native DFP is not
                // version-supported, the fallback banner request in requestDfpMraidAd therefore
                // fails at once, and requestAds moves on to the next candidate.
                this.ad.ad_type == "native" && this.ad.item.isNativeAdx -> requestDfpNativeAd(adHolder, allowDfpTeaser, adSizes = null, targetingMap = targetingMap, blockedCategories = blockedDfpCategories)
                // A redirect needs a unit id, either from the hints or already on the item;
                // otherwise it falls through to the later branches.
                this.ad.ad_type == "native" && this.ad.item != null && this.ad.item.isDfpRedirect && (dfpAdUnit != null || this.ad.item.dfp_unit_id != null) -> {
                    // When preloadImage is true, a unit found in the hints overrides any unit id
                    // already on the item; requestDfpRedirectAd passes false so its explicit id
                    // stays.
                    if (preloadImage && dfpAdUnit != null) {
                        adHolder.ad.item.dfp_unit_id = dfpAdUnit.unit_id
                    }
                    requestDfpNativeAd(adHolder, allowDfpTeaser, adSizes = dfpBannerSizes,
                            targetingMap = targetingMap, blockedCategories = blockedDfpCategories)
                }
                // Valid first-party ads need no network load: they are wrapped and emitted
                // immediately, except video ads when allowVideoAd is false.
                this.ad.isValid && !this.ad.isThirdPartyNetworkAd -> {
                    if (this.ad.ad_type != "video" || allowVideoAd) {
                        decorateAd(adHolder)
                        Observable.just(prepareAd(adHolder))
                    } else {
                        Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    }
                }
                else -> Observable.error(IllegalArgumentException("Unknown ad type: ${this.ad.ad_type}"))
            }

            // The brand-safety lookup runs after the ad loads; fetched keys are stored on
            // adHolder, and that holder is emitted. Every branch above emits this same adHolder,
            // so loadedAdHolder and adHolder are one instance.
            return adObservable.flatMap { loadedAdHolder ->
                val brandSafetyName = this.ad.brandsafety

                if (!brandSafetyName.isNullOrBlank()) {
                    ConnectionTypeHelper.fetchBrandSafetyKeys(brandSafetyName).doOnNext { brandSafetyKeys ->
                        adHolder.brandSafetyKeys = brandSafetyKeys
                    }.map { adHolder }
                } else {
                    Observable.just(loadedAdHolder)
                }
            }
        }
    }

    /**
     * Links an ad's item to its holder and does nothing when the ad has no item. For a group, the
     * holder is stamped on each child and the group stays unwrapped. Single items that are neither
     * video nor MRAID are replaced by a "native-ad" wrapper from decorateAdItem, while video and
     * MRAID items keep their own shape.
     */
    private fun decorateAd(adHolder: AdHolder) {
        val item = adHolder.ad.item ?: return
        item.adHolder = adHolder

        // decorate items for group ad
        if (item.isGroup) {
            item.items?.forEach {
                it.adHolder = adHolder
            }
        } else if (!item.isVideoAd && !item.isMraidAd && !item.isMraidAdx) {
            adHolder.ad.item = decorateAdItem(item, adHolder)
        }
    }

    /**
     * Sends a DFP request whose result is only logged, with isPreTag=1 added to its targeting; it
     * returns nothing and reports failures only to the log. The native format is registered on
     * every call, and the banner format only for a non-empty size list.
     */
    @JvmStatic
    fun preTagDfp(adUnitId: String, kvs: Map<String, Any>?,
                  supportedAdSizes: List<DfpAdSize>,
                  blockedCategories: List<String>?) {
        tr("NativeAdHelper:handleDfpPretagging")
        AdTracker.log.d("[ Loading DFP pretagging request... ]")
        val adLoader = AdLoader.Builder(FlipboardManager.instance.appContext, adUnitId)
                .forUnifiedNativeAd(PreTagNativeListener)
        if (supportedAdSizes.isNotEmpty()) {
            val adSizes = supportedAdSizes.map {
                AdSize(it.width, it.height)
            }.toTypedArray()
            adLoader.forPublisherAdView(PreTagBannerListener, *adSizes)
            adLoader.withPublisherAdViewOptions(PublisherAdViewOptions.Builder().build())
        }

        adLoader.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                AdTracker.log.d("DFP pre-tagging receive error ($errorCode)")
            }
        }).build().loadAd(requestDfpPretagRequest(kvs, blockedCategories, isPreTag = true))
    }

    /**
     * Starts the Facebook load immediately and returns the subject. The ReplaySubject keeps a
     * result that arrives before anyone subscribes, and SerializedSubject serializes emissions
     * coming from SDK callbacks; placement_id selects the Facebook placement.
     */
    private fun requestFacebookAdInstance(adHolder: AdHolder, isFromBriefing: Boolean): Observable<AdHolder> {
        val nativeAd = FacebookNativeAd(FlipboardManager.instance.appContext, adHolder.ad.placement_id)
        val subject = SerializedSubject<AdHolder, AdHolder>(ReplaySubject.create())
        nativeAd.setAdListener(FacebookAdListener(subject, adHolder, nativeAd, isFromBriefing))
        AdTracker.log.d("requesting native facebook ad")
        nativeAd.loadAd()
        return subject
    }

    /**
     * Request a dfp mraid ad for your defined dfp ad unit id.
     * We will get notified once publisherAdView is loaded to attach to requested mraid ad.
     */
    @JvmStatic
    fun requestDfpMraidAd(adHolder: AdHolder, isFromBriefing: Boolean, sizes: List<DfpAdSize>? = null, kvs: Map<String, Any>? = null, blockedCategories: List<String>? = null): Observable<AdHolder> {
        tr("NativeAdHelper:handleDfpMraidAd")
        AdTracker.log.d("[ Loading DFP banner ad... ]")

        // A non-null dfp_ad_unit_id_override preference replaces the item's unit id for the
        // request, and the new id stays on the item afterwards.
        val dfpAdUnitOverride = FlipboardManager.instance.preferences.getString("dfp_ad_unit_id_override", null)
        if (dfpAdUnitOverride != null) {
            adHolder.ad.item.dfp_unit_id = dfpAdUnitOverride
        }
        AdTracker.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${sizes?.joinToString { "${it.width}x${it.height}" }}")
        val subject = SerializedSubject<AdHolder, AdHolder>(ReplaySubject.create())

        // With no banner size, no request is made: the subject errors at once and the exception is
        // reported. Null and an empty list are treated alike.
        if (sizes.isNotNullOrEmpty()) {
            val publisherAdView = PublisherAdView(FlipboardManager.instance.appContext)
            publisherAdView.adUnitId = adHolder.ad.item.dfp_unit_id

            // different potential sizes.
            if (sizes != null) {
                publisherAdView.setAdSizes(*sizes.map {
                    AdSize(it.width, it.height)
                }.toTypedArray())
            }

            // Lifecycle callbacks for publisherAdView:
            publisherAdView.adListener = object : AdListener() {
                // On load, the item is rewritten as an MRAID adx banner sized to what the SDK
                // actually served, and a PublisherAdItem view bound to that item is stored on the
                // holder. For example, a request offering 300x250 and 1x1 that is filled at
                // 300x250 leaves only [300x250] in dfp_ad_sizes.
                override fun onAdLoaded() {
                    AdTracker.log.d("DFP banner ad loaded, ad size: ${publisherAdView.adSize}")

                    // set actual dfp ad size
                    adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(publisherAdView.adSize.width, publisherAdView.adSize.height))

                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"
                    val adItem = PublisherAdItem(FlipboardManager.instance.appContext).apply {
                        this.fromBriefing = isFromBriefing
                        this.publisherAdView = publisherAdView
                        this.bind(null, adHolder.ad.item)
                    }
                    adHolder.view = adItem

                    // decorateAd attaches the holder to the rewritten item before it is emitted.
                    decorateAd(adHolder)
                    subject.onNext(adHolder)
                    subject.onCompleted()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    AdTracker.log.d("DFP banner ad failed to load ($errorCode)")
                    subject.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                }

                // Clicks are tracked from the item's own click fields and flintAd, not from the
                // Ad's fields; a null item skips tracking.
                override fun onAdClicked() {
                    super.onAdClicked()
                    val item = adHolder.ad.item
                    item?.let {
                        AdTracker.trackClick(it.clickValue, it.clickTrackingUrls, it.flintAd, isFromBriefing)
                    }
                }
            }

            // Pass on ad request for publisherAdView to load on its own.
            publisherAdView.loadAd(requestDfpPretagRequest(kvs, blockedCategories))

        } else {
            val e = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashReporter.reportException(e)
            subject.onError(e)
        }

        // The timeout runs from subscription. If the SDK neither loads nor fails within the
        // configured seconds, the subscriber gets a TimeoutException, which is also reported.
        val timeoutSeconds = ServiceConfig.instance.dfpMraidAdsTimeoutSeconds

        return subject.timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .doOnError { e -> if (e is TimeoutException) CrashReporter.reportException(e, "DFP request timed out after $timeoutSeconds seconds") }
    }

    /**
     * Issues one DFP request that accepts a native ad and, when adSizes is non-null, a banner as
     * well. Whichever format the SDK delivers fills the holder, emits once and completes. Load
     * failures become IOException errors, and no response within the configured seconds becomes a
     * TimeoutException.
     */
    @JvmStatic
    fun requestDfpNativeAd(adHolder: AdHolder, isFromBriefing: Boolean, adSizes: List<DfpAdSize>?, targetingMap: Map<String, Any>?, blockedCategories: List<String>?): Observable<AdHolder> {
        // Briefing and feed requests use different configured minimum versions. If native is not
        // supported, the call falls back to a banner-only request with the same sizes, targeting
        // and exclusions; with null sizes that fallback errors immediately.
        val minAppVersionDFPNative = if (isFromBriefing)
            ServiceConfig.instance.dfpMinAppVersionNativeBriefing
        else ServiceConfig.instance.dfpMinAppVersionNative

        // native dfp is only requested when the configured version is supported
        if (!isVersionSupported(minAppVersionDFPNative, isFromBriefing)) {
            // fallback to only load banner if any
            return requestDfpMraidAd(adHolder, isFromBriefing, adSizes, targetingMap, blockedCategories)
        }

        AdTracker.log.d("[ Loading DFP ad using native + banner unified request ... ]")
        val subject = SerializedSubject<AdHolder, AdHolder>(ReplaySubject.create())

        // Same override preference as requestDfpMraidAd; it is applied before the AdLoader is
        // built because the builder takes the unit id when it is created.
        val dfpAdUnitOverride = FlipboardManager.instance.preferences.getString("dfp_ad_unit_id_override", null)
        if (dfpAdUnitOverride != null) {
            adHolder.ad.item.dfp_unit_id = dfpAdUnitOverride
        }
        AdTracker.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${adSizes?.joinToString { "${it.width}x${it.height}" }}")

        // Native video ads start muted.
        val options = NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build()).build()
        val adLoaderBuilder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id)
                .withNativeAdOptions(options)

        // setup callbacks for native ad and banner ad
        adLoaderBuilder.apply {
            // set UnifiedNativAd callback
            forUnifiedNativeAd { unifiedNativeAd ->
                AdTracker.log.d("DFP unified request ${if (unifiedNativeAd.videoController.hasVideoContent()) "native video ad" else "native ad" } loaded")
                // A native response replaces the holder's item with the wrapper from
                // createDfpNativeItem, so the item becomes "native-ad" rather than mraid-adx.
                adHolder.ad.item = createDfpNativeItem(unifiedNativeAd, adHolder)
                subject.onNext(adHolder)
                subject.onCompleted()
            }
        }

        // set banner ad callback
        if (adSizes != null) {
            // A banner response converts the item to an MRAID adx banner with the served size and
            // a bound PublisherAdItem view, as in requestDfpMraidAd's onAdLoaded.
            val bannerAdLoadListener = object : OnPublisherAdViewLoadedListener {
                override fun onPublisherAdViewLoaded(adView: PublisherAdView) {
                    AdTracker.log.d("DFP unified request banner ad loaded")

                    // set actual dfp ad size
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"
                    adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(adView.adSize.width, adView.adSize.height))

                    val adItem = PublisherAdItem(FlipboardManager.instance.appContext).apply {
                        this.fromBriefing = isFromBriefing
                        this.publisherAdView = adView
                        this.bind(null, adHolder.ad.item)
                    }

                    adHolder.view = adItem

                    decorateAd(adHolder)
                    subject.onNext(adHolder)
                    subject.onCompleted()
                }
            }

            // Registering the banner sizes here is what allows the same request to be filled by a
            // banner.
            adLoaderBuilder.forPublisherAdView(bannerAdLoadListener, *adSizes.map {
                AdSize(it.width, it.height)
            }.toTypedArray())

            adLoaderBuilder.withPublisherAdViewOptions(PublisherAdViewOptions.Builder().build())
        }

        // set general callback
        adLoaderBuilder.withAdListener(object : AdListener() {
            // A failure to load ends the subject with an error, which requestAds turns into an
            // attempt on the next candidate.
            override fun onAdFailedToLoad(errorCode: Int) {
                AdTracker.log.d("DFP ad request failed to load, error code ($errorCode)")
                subject.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
            }

            override fun onAdImpression() {

            }

            // Unlike the MRAID listener, clicks here use the Ad's click_value and
            // click_tracking_urls.
            override fun onAdClicked() {
                AdTracker.trackClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, isFromBriefing)
            }

            override fun onAdLoaded() {
            }
        }).build()

        // The caller's targeting map, including persistent_video when set, is merged into the
        // request by requestDfpPretagRequest.
        adLoaderBuilder.build().loadAd(requestDfpPretagRequest(targetingMap, blockedCategories))
        val timeoutSeconds = ServiceConfig.instance.dfpMraidAdsTimeoutSeconds

        return subject.timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .doOnError { e -> if (e is TimeoutException) CrashReporter.reportException(e, "DFP request timed out after $timeoutSeconds seconds") }
    }

    /**
     * Storyboard items are prepared before the first-party holder is emitted; other items pass
     * through unchanged.
     */
    private fun prepareAd(adHolder: AdHolder): AdHolder {
        val feedItem = adHolder.ad.item
        if (feedItem != null && feedItem.isStoryBoard) {
            FlipboardItemHelper.prepareStoryBoard(adHolder.ad.item)
        }

        return adHolder
    }

    /**
     * Chooses which DFP banner sizes to offer. The config map gives a minimum version string per
     * size key. A size is offered only if adQueryConfig enables it, the client area exceeds it in
     * both dimensions and the version check passes. Example: a 360x640 area with all sizes enabled
     * and supported yields [300x250, 300x600, 1x1], 320x500 yields [300x250, 1x1], and an area
     * exactly 300 wide yields only [1x1].
     */
    @JvmStatic
    fun buildBannerSizes(clientWidthPx: Int, clientHeightPx: Int, adQueryConfig: AdQueryConfig,
                         allowDfpTeaser: Boolean): List<DfpAdSize> {
        // allowDfpTeaser selects both the briefing version table and the briefing version ceiling.
        val supportedAdSizes = if (allowDfpTeaser) {
            ServiceConfig.instance.dfpMinAppVersionBannerBriefing
        } else {
            ServiceConfig.instance.dfpMinAppVersionBanner
        }
        val sizes = mutableListOf<DfpAdSize>()
        // client area larger than 300x250
        if (adQueryConfig.supports300x250 && clientWidthPx > 300 && clientHeightPx > 250
                && isVersionSupported(supportedAdSizes["300x250"], allowDfpTeaser)) {
            sizes.add(DfpAdSize(300, 250))
        }
        // client area larger than 300x600
        if (adQueryConfig.supports300x600 && clientWidthPx > 300 && clientHeightPx > 600
                && isVersionSupported(supportedAdSizes["300x600"], allowDfpTeaser)) {
            sizes.add(DfpAdSize(300, 600))
        }
        // 1x1 does not depend on the client size
        if (adQueryConfig.supports1x1 && isVersionSupported(supportedAdSizes["1x1"], allowDfpTeaser)) {
            sizes.add(DfpAdSize(1, 1))
        }
        return sizes
    }

    /**
     * Builds the PublisherAdRequest for every DFP call. Base keys go in first (connection, plus
     * isPreTag=1 and bundle_status=1 when they apply), and the caller's map is merged after them,
     * so a caller key with the same name replaces the base value. A List value becomes multi-value
     * targeting of its elements' toString(), e.g. [a, b] under one key; any other value is sent as
     * one string.
     */
    private fun requestDfpPretagRequest(targetingMap: Map<String, Any>?, blockedCategories: List<String>?, isPreTag: Boolean = false): PublisherAdRequest {
        val requestBuilder = PublisherAdRequest.Builder()
        val targetingMapCopy = linkedMapOf<String, Any>("connection" to ConnectionTypeHelper.connectionType())
        if (isPreTag) {
            targetingMapCopy["isPreTag"] = "1"
        }
        if (AndroidUtil.isBundleActive(FlipboardManager.instance.appContext)) {
            targetingMapCopy["bundle_status"] = "1"
        }
        targetingMap?.let {
            targetingMapCopy.putAll(it)
        }
        targetingMapCopy.forEach {
            val value = it.value
            if (value is List<*>) {
                requestBuilder.addCustomTargeting(it.key, value.map { it.toString() })
            } else {
                requestBuilder.addCustomTargeting(it.key, value.toString())
            }
        }
        // Each blocked category becomes a category exclusion; null adds none.
        blockedCategories?.forEach {
            requestBuilder.addCategoryExclusion(it)
        }

        (targetingMapCopy["udid"] as? String)?.let { requestBuilder.setPublisherProvidedId(it) }

        AdTracker.log.d("DFP request info: Targeting key/values: ${targetingMapCopy.entries.joinToString { "${it.key}=${it.value}" }}, Excluded categories: ${blockedCategories?.joinToString()}")
        return requestBuilder.build()
    }

    /**
     * Returns the first unit of type "dfp" that has a unit id, or null; any later matching units
     * are ignored.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        return adHints.units.find { it.type == "dfp" && it.unit_id != null }
    }

    // Supported when the required version is not newer than the built-in minimum.
    private fun isVersionSupported(supportedAppVersion: String?, allowDfpTeaser: Boolean): Boolean {
        // A size or format with no configured version is never supported.
        if (supportedAppVersion == null) {
            return false
        }
        // Example: if parseVersion orders releases numerically, a configured "4.0.0" on the feed
        // path does not exceed "4.2.7" and passes, while "5.0.0" fails; the briefing path compares
        // against "3.1.0" instead.
        return FlipboardManager.instance.parseVersion(supportedAppVersion) <= FlipboardManager.instance.parseVersion(if (allowDfpTeaser) DFP_MIN_APP_VERSION_BRIEFING_BANNER_DEFAULT else DFP_MIN_APP_VERSION_BANNER_DEFAULT)
    }
}
