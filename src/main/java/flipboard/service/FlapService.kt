/*
 * Builds one lazily created Retrofit client for the Flap API and wraps its endpoints in Rx
 * observables that parse, filter or apply side effects to the results. Every request from `client`
 * passes through two OkHttp interceptors in order: `paramsInterceptor` appends app, device, locale
 * and screen parameters plus a User-Agent, then `userInterceptor` adds user, job and device ids
 * and fills a `{uid}` path segment. `fetchCachedFile` builds its own client copy with only
 * `paramsInterceptor`. Most wrappers put the call through `ObservableHelper.subscribeOnIo`.
 * Several of them also write results back into sections, feed items, bundles or the current user.
 */
package flipboard.service

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.LocaleHelper
import flipboard.gui.dialog.ConfirmDialog
import flipboard.json.JsonSerializationWrapper
import flipboard.json.JsonStreamUtil
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.app.R
import flipboard.settings.Facebook
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.FileUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.rx.ErrorLogger
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory
import flipboard.util.CrashReporter
import flipboard.util.ImageUpload
import flipboard.util.UriUtil
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class FlapService {
    /**
     * Built once on first access from the device type, manufacturer, model and SDK level joined by
     * dashes. For example, type "phone", maker "Acme", model "X1" and SDK 28 give
     * "phone-Acme-X1-28".
     */
    val device: String by lazy {
        StringFormatter.format("%s-%s-%s-%s", FlipboardManager.instance.deviceType, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
    }
    val model: String by lazy {
        StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
    }
    /**
     * Keeps only the text before the first space of `appVersion3`, then appends "." and the build
     * number. For example, "4.2.1 beta" with build 1234 gives "4.2.1.1234". A space at index 0, or
     * no space at all (-1), leaves the whole string.
     */
    val version: String by lazy {
        var result = FlipboardManager.instance.appVersion3
        val spaceIdx = result.indexOf(' ')
        if (spaceIdx > 0) {
            result = result.substring(0, spaceIdx)
        }
        val build = FlipboardManager.instance.buildNumber
        result += "." + build

        result
    }
    /**
     * `ver`, `device`, `locale_cg`, `screensize` and `app` are always appended, even if the
     * request already has them. `locale` and `lang` are added only when the request lacks them, so
     * an endpoint that sets its own values keeps them.
     */
    private val paramsInterceptor = okhttp3.Interceptor { chain ->
        val url = chain.request().url()
        val app = if (FlipboardManager.instance.isBoxer()) "briefingplus" else "flipboard"
        val builder = url.newBuilder()
        builder.addQueryParameter("ver", version)
        builder.addQueryParameter("device", device)

        // locale
        val deviceLocale = LocaleHelper.getCurrentLocale()
        // The `locale` parameter is added only when the request does not carry one; the device
        // locale read above is the value used.
        if (url.queryParameter("locale") == null) {
            builder.addQueryParameter("locale", deviceLocale)
        }
        if (url.queryParameter("lang") == null) {
            // The language is resolved from the JVM default locale's language together with the
            // device locale.
            val lang = FlipboardManager.instance.flapApi.resolveLanguage(Locale.getDefault().language, deviceLocale)
            builder.addQueryParameter("lang", lang)
        }
        val contentGuideLocale = LocaleHelper.contentGuideLocale
        // Falls back to the device locale when no content-guide locale is set.
        builder.addQueryParameter("locale_cg", contentGuideLocale ?: deviceLocale)
        // The screen size is formatted with the one-decimal pattern "%.1f".
        builder.addQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardManager.instance.getScreenInches2()))
        builder.addQueryParameter("app", app)

        val newUrl = builder.build()
        val requestBuilder = chain.request().newBuilder().url(newUrl)

        val sysInfo = AndroidUtil.getUserAgentInfo(FlipboardManager.instance.appContext)
        // If the user-agent info has no first element, the request still goes out with its added
        // query parameters, just without a User-Agent header.
        val userAgent = sysInfo.first as String? ?: return@Interceptor chain.proceed(requestBuilder.build())
        requestBuilder.header("User-Agent", UriUtil.sanitize(userAgent))

        chain.proceed(requestBuilder.build())
    }

    /**
     * Adds `userid` only when the request lacks one. It always appends `jobid`, `udid` and
     * `tuuid`, read fresh from `FlipboardManager` on every request.
     */
    private val userInterceptor = okhttp3.Interceptor { chain ->
        val url = chain.request().url()
        val parameterUserId = url.queryParameter("userid")
        val newUrl = url.newBuilder()
        val currentUserId = FlipboardManager.instance.getCurrentUser().userId
        if (parameterUserId == null) {
            newUrl.addQueryParameter("userid", currentUserId)
        }
        val ongoingRequestJobId = FlipboardManager.instance.networkManager2.jobId
        newUrl.addQueryParameter("jobid", ongoingRequestJobId)
        newUrl.addQueryParameter("udid", FlipboardManager.instance.udid)
        newUrl.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)
        // replaces the "{uid}" path segment with the user id
        if (url.pathSegments().indexOf("{uid}") > 0) {
            // The `indexOf(...) > 0` check means a `{uid}` placeholder in the first path segment
            // (index 0) is left unreplaced. The caller's own `userid` query value wins over the
            // current user's id.
            newUrl.setPathSegment(url.pathSegments().indexOf("{uid}"), parameterUserId ?: currentUserId)
        }
        val newRequest = chain.request().newBuilder().url(newUrl.build()).build()
        chain.proceed(newRequest)
    }

    /**
     * Created on first access and then shared by every alias getter and wrapper. `newBuilder()`
     * copies the shared OkHttp client, so the interceptors added here do not change that shared
     * client. Because they are added in this order, `userInterceptor` sees the URL already
     * extended by `paramsInterceptor`.
     */
    val client: FlapNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager2.okHttpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(paramsInterceptor)
        interceptors.add(userInterceptor)
        val okHttpClient = builder.build()
        buildRetrofit(okHttpClient).build().create(FlapNetwork::class.java)
    }

    /** The same API under the names its callers use. */
    val api: FlapNetwork get() = client
    val network: FlapNetwork get() = client
    val service: FlapNetwork get() = client
    fun getClient2(): FlapNetwork = client
    fun notifications(): FlapNetwork = client

    /**
     * Takes the base URL from the "server_baseurl" preference, else the built-in default. An
     * unparseable value shows a toast and falls back to the default. Retrofit rejects base URLs
     * that do not end in "/", so one is appended when missing. The RxJava adapter lets
     * `FlapNetwork` methods return Observables, and the Gson converter uses the shared Gson
     * instance.
     */
    private fun buildRetrofit(okHttpClient: okhttp3.OkHttpClient): retrofit2.Retrofit.Builder {
        var baseUrl: String
        val builder = retrofit2.Retrofit.Builder()
        builder.addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create())
        builder.client(okHttpClient)
        baseUrl = ObservableHelper.getStringOrNull(Prefs.get(), "server_baseurl") ?: "https://api.example"

        if (okhttp3.HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(FlipboardManager.instance.appContext, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
            baseUrl = "https://api.example"
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl = "$baseUrl/"
        }

        builder.baseUrl(baseUrl)
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(JsonSerializationWrapper.gson()))
        return builder
    }

    /**
     * Searches sections by query and type
     */
    @Suppress("UNCHECKED_CAST")
    fun searchSectionsByType(searchQuery: String, searchType: String): rx.Observable<SectionSearchResponse> {
        // The response body is parsed as a stream of `SectionSearchResponse` objects and turned
        // into a list. The filter then drops null responses and any without result items.
        return ObservableHelper.subscribeOnIo(client.sectionSearchByType(searchQuery, searchType))
                .map { resp -> JsonStreamUtil.toList(JsonSerializationWrapper.parseStream(resp.byteStream(), SectionSearchResponse::class.java)) }
                .flatMap(ErrorLogger())
                .filter { response ->
                    return@filter (response != null && response.searchResultItems != null && response.searchResultItems.isNotEmpty())
                } as rx.Observable<SectionSearchResponse>
    }

    /**
     * Retrieves a list of sections based off a search query & category (type)
     */
    fun searchSectionsSeeMore(searchQuery: String, searchType: String): rx.Observable<List<SearchResultCategory>> {
        // Emits one list per response, holding only categories whose result items are non-empty.
        // If the response's `stream` is null, the mapped value is null.
        return ObservableHelper.subscribeOnIo(client.sectionSearchSeeMore(searchQuery, searchType))
                .map { searchResultStream ->
                    searchResultStream.stream?.filter {
                        return@filter it.searchResultItems != null && it.searchResultItems.isNotEmpty()
                    }
                }
    }

    /**
     * Full search for a query, keeping only results with a category list and title
     */
    fun fullSearch(searchQuery: String): rx.Observable<List<SearchResultItem>> {
        // An item is kept only when both `categoryList` and `categoryTitle` are non-null and
        // non-blank. `toList` emits a single list when the source completes; that list is empty if
        // nothing passes.
        return ObservableHelper.subscribeOnIo(client.sectionFullSearch(searchQuery))
                .map { resp -> JsonStreamUtil.toList(JsonSerializationWrapper.parseStream(resp.byteStream(), SearchResultItem::class.java)) }
                .flatMap(ErrorLogger())
                .filter { it != null && it.categoryList?.isNotBlank() == true && it.categoryTitle?.isNotBlank() == true }
                .toList()
    }

    /**
     * Searches sections for a query, keeping only categories with results
     */
    fun searchSections(searchQuery: String): rx.Observable<List<SearchResultCategory>> {
        // Same shape as `searchSectionsSeeMore`, but `ObservableHelper.hasElements` decides which
        // categories have results.
        return ObservableHelper.subscribeOnIo(client.sectionSearch(searchQuery))
                .map { resp ->
                    resp.stream?.filter {
                        return@filter ObservableHelper.hasElements(it.searchResultItems)
                    }
                }
    }

    /**
     * Decodes only the image bounds (`inJustDecodeBounds`), so no pixel memory is allocated. On a
     * failed decode `outWidth`/`outHeight` are -1, so `require` throws and the observable errors
     * before any upload. The MIME type falls back to "image/jpeg" when `FileUtil` returns none.
     * The emitted value is the server's `result` field.
     */
    fun uploadImage2(imageToUpload: ImageUpload): rx.Observable<String> {
        return ObservableHelper.subscribeOnIo(rx.Observable.just(imageToUpload))
                .flatMap {
                    val imageFile = File(imageToUpload.path)

                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(imageFile.absolutePath, options)
                    val width = options.outWidth
                    val height = options.outHeight
                    require(imageFile.exists() && width > 0 && height > 0) { "Image file was invalid: exists=" + imageFile.exists() + ", " + "size = " + width + " x " + height }

                    val mimeType = FileUtil.mimeType(imageFile)
                    client.uploadImage(width, height, imageToUpload.type,
                            okhttp3.RequestBody.create(okhttp3.MediaType.parse(mimeType
                                    ?: "image/jpeg"), imageFile))
                }
                .map { it.result }
    }

    /**
     * Passes "inviteToContribute" only when `linkToCurator` is true. A response with `success ==
     * false` is turned into a RuntimeException carrying the server message. Any error, including
     * network ones, shows the generic share-error dialog on `activity`. On success the method
     * emits (`result`, permalink).
     */
    fun shortenSection2(activity: FlipboardActivity, sectionId: String, flints: String?, title: String?, linkToCurator: Boolean, rootTopicId: String?): rx.Observable<Pair<String, String>> {
        return ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(client.shortenSection(sectionId, title, flints, if (linkToCurator) "inviteToContribute" else null, rootTopicId))
                .map { response ->
                    if (!response.success) {
                        throw RuntimeException(response.errormessage)
                    }
                    Pair<String, String>(response.result, response.getPermalink())
                }).doOnError {
                    val dialog = ConfirmDialog()
                    dialog.setMessage(R.string.share_error_generic)
                    dialog.setPositiveButton(R.string.ok_button)
                    dialog.show(activity.supportFragmentManager, "error")
                }
                .compose(activity.lifecycleProvider.bindTransformer<Pair<String, String>>())
    }

    /**
     * Shortens the url passed in and updates extras with "flipboard.extra.reference.link"
     *
     * @param extras
     * @param url to shorten
     */
    fun shortenUrl(activity: FlipboardActivity, extras: Bundle?, url: String): rx.Observable<ShortenURLResponse> {
        // Fails with a timeout after 10 seconds; only timeouts are sent to `CrashReporter`, while
        // other errors reach the subscriber unreported. A successful response writes its `result`
        // into `extras` under "flipboard.extra.reference.link", when `extras` is given. The stream
        // is bound to the activity lifecycle.
        return ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(client.shortenURL(url))
                .timeout(10, TimeUnit.SECONDS).doOnError { throwable ->
            if (throwable is java.util.concurrent.TimeoutException) {
                CrashReporter.reportException(throwable)
            }
        }.doOnNext { resp ->
            if (resp.success && extras != null) {
                extras.putString("flipboard.extra.reference.link", resp.result)
            }
        }).compose(activity.lifecycleProvider.bindTransformer<ShortenURLResponse>())
    }

    /**
     * Expands an ultra-shortened url
     */
    fun lengthenUrl(url: String): rx.Observable<LengthenURLResponse> {
        // Has the same 10-second timeout and timeout-only crash reporting as `shortenUrl`, but no
        // main-thread delivery, lifecycle binding or bundle update.
        return ObservableHelper.subscribeOnIo(client.lengthenURL(url))
                .timeout(10, TimeUnit.SECONDS).doOnError { throwable ->
            if (throwable is java.util.concurrent.TimeoutException) {
                CrashReporter.reportException(throwable)
            }
        }
    }

    /**
     * Fetches commentary (social commentary items for a feed items, from main feed and cross posts).
     */
    fun fetchCommentary(vararg items: FeedItem): rx.Observable<List<CommentaryResult.Item>> {
        // An empty argument list emits a single null, not an empty list.
        if (items.isEmpty()) {
            return rx.Observable.just(null)
        }

        // Maps each activity id, of main items and of their cross posts, to its `FeedItem`. Items
        // without an id are skipped. A repeated id overwrites its earlier map entry but is sent
        // twice in `itemIds`.
        val itemsById = android.support.v4.util.ArrayMap<String, FeedItem>()
        val itemIds = ArrayList<String>()
        for (item in items) {
            val mainId = item.itemActivityId
            if (mainId != null) {
                itemsById.put(mainId, item)
                itemIds.add(mainId)
            }
            val crossPosts = item.crossPosts
            if (crossPosts != null) {
                for (crossPost in crossPosts) {
                    val crossPostId = crossPost.itemActivityId
                    if (crossPostId != null) {
                        itemsById.put(crossPostId, crossPost)
                        itemIds.add(crossPostId)
                    }
                }
            }
        }
        // Each returned commentary item is attached to the feed item with the matching id; ids
        // with no match are ignored. A null or empty result is filtered out, so `toList` then
        // emits an empty list.
        return ObservableHelper.subscribeOnIo(client.commentary(itemIds, true))
                .filter { result -> result != null && result.items != null && result.items.isNotEmpty() }
                .flatMap { result -> rx.Observable.from(result.items) }
                .doOnNext { commentaryItem ->
                    val commentedItem = itemsById.get(commentaryItem.id)
                    commentedItem?.setNewCommentary(commentaryItem, true)
                }
                .toList()

    }

    fun flagComment2(section: Section, item: FeedItem, commentId: String, type: String): rx.Observable<FlipboardBaseResponse> {
        // A section id stored on the item for flag reports takes precedence over the section the
        // comment was opened from.
        val openedFromSectionId = item.sectionIdToReportWhenFlagged ?: section.sectionId

        return ObservableHelper.subscribeOnIo(client.flagComment(item.socialId, openedFromSectionId, item.sourceURL, type, commentId))
    }


    /**
     * Only "contentGuide.json" sends the content-guide language preference and locale; every other
     * file sends null for both.
     */
    fun fetchStaticFile2(fileName: String, mask: String?, ifNoneMatch: String?): rx.Observable<retrofit2.Response<okhttp3.ResponseBody>> {
        var language: String? = null
        var locale: String? = null
        if ("contentGuide.json" == fileName) {
            language = FlipboardManager.instance.prefs.getString("content_guide_language", null)
            locale = LocaleHelper.contentGuideLocale
        }


        // The Retrofit `Call` is created when this method runs but executed synchronously inside
        // `map` on subscription. An `IOException` is rethrown as a RuntimeException so it reaches
        // subscribers as `onError`.
        return ObservableHelper.subscribeOnIo(rx.Observable
                .just(client.fetchStaticFile(fileName, mask, ifNoneMatch, language, locale)))
                .map { call ->
                    var response: retrofit2.Response<okhttp3.ResponseBody>? = null
                    try {
                        response = call.execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw RuntimeException(e)
                    }
                    response
                }
                .doOnNext { response ->
                    if (!response.headers().names().contains("X-Flipboard-Server") && !response.headers().names().contains("x-amz-meta-flipboard")) {
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }
                }
    }

    /**
     * `filePath` must be a full URL. The conditional headers are added only when given, so the
     * server can answer 304. The client copy carries only `paramsInterceptor`, so no user or
     * device ids are appended. The raw `okhttp3.Response` goes to the caller, who must close its
     * body.
     */
    fun fetchCachedFile(filePath: String, ifNoneMatch: String?, ifModifiedSince: String?): rx.Observable<okhttp3.Response> {
        val builder = okhttp3.Request.Builder()

        if (ifNoneMatch != null) {
            builder.addHeader("If-None-Match", ifNoneMatch)
        }
        if (ifModifiedSince != null) {
            builder.addHeader("If-Modified-Since", ifModifiedSince)
        }
        builder.url(filePath)
        val cachedClient = FlipboardManager.instance.networkManager2.okHttpClient.newBuilder()
        cachedClient.interceptors().add(paramsInterceptor)
        return ObservableHelper.subscribeOnIo(rx.Observable
                .just(cachedClient.build().newCall(builder.build())))
                .map { call ->
                    var response: okhttp3.Response? = null
                    try {
                        response = call.execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw RuntimeException(e)
                    }
                    response
                }
    }

    fun fetchBoardInfo(section: Section): rx.Observable<BoardsResponse> {
        // Looks the board up by `boardId`, or by `remoteId` when there is none. No `subscribeOn`
        // is applied here, so threading comes from the caller.
        return client.getBoardInfo(section.boardId ?: section.remoteId)
                .doOnNext { response ->
                    val meta = section.meta
                    // `first()` throws on an empty `results` list, which fails the stream. A board
                    // without a root topic is stored with the literal "no_root_topic-bag_board",
                    // and `saveChanges` then persists the section.
                    meta.setRootTopic(response.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board")
                    section.saveChanges()
                }
    }

    fun fetchAllBoards(): rx.Observable<BoardsResponse> {
        return client.getAllBoards()
                .doOnNext { response ->
                    response.results.forEach { sectionResultServer ->
                        if (sectionResultServer.remoteid.isNotEmpty() && sectionResultServer.boardId?.isNotEmpty() == true) {
                            val section = FlipboardManager.instance.getCurrentUser().findSection(sectionResultServer.remoteid) ?:
                                    Section(sectionResultServer.remoteid, "board", sectionResultServer.title, sectionResultServer.service, null, false)

                            val meta = section.meta
                            meta.setRootTopic(sectionResultServer.rootTopic?.remoteid ?: "no_root_topic-bag_board")
                            section.saveChanges()
                        } else {
                            CrashReporter.reportException(
                                    IllegalStateException("board remoteid or boardId should not be null or empty"),
                                    JsonSerializationWrapper.toJson(sectionResultServer))
                        }
                    }
                }
    }

    fun likeItem2(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String): rx.Observable<FlapObjectResult<Any>> {
        val account = FlipboardManager.instance.getCurrentUser().getAccount("facebook")
        // Implicit Facebook sharing is requested only when all of these hold: the setting is on,
        // the item's service is "flipboard", the user has a Flipboard account, a Facebook account
        // exists, and the section allows implicit sharing.
        val implicitShareService = if (Facebook.implicit_share_facebook && itemForLikes.service == "flipboard" && !FlipboardManager.instance.getCurrentUser().hasNoFlipboardAccount() && account != null && section.allowsImplicitShare()) "facebook" else null
        // The like state changes before the request goes out; `doOnError` below reverses it if the
        // call or the steps in `doOnNext` fail.
        itemForLikes.setLiked(shouldLike)
        val observable = if (shouldLike) {
            client.likeItem(flipboardSocialId, implicitShareService)
        } else {
            client.unlikeItem(flipboardSocialId, implicitShareService)
        }
        return ObservableHelper.subscribeOnIo(observable)
                .doOnNext { result ->
                    if (!result.success || result.code != 200) {
                        throw IOException(result.errormessage)
                    }
                    val eventAction = if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike
                    val usage = UsageEventFactory.create(UsageEvent.EventCategory.item, eventAction, section,
                            contentItem, itemForLikes.service)
                    usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    usage.submit(true)

                    val context = contentItem.adMetricValues
                    if (shouldLike && context != null) {
                        // An ad `like` metric is tracked only when liking, never when unliking,
                        // and only for items that have ad metric values.
                        AdTracker.trackAdMetric(context.like, contentItem.flintAd, true, false)
                    }
                    FlipboardManager.instance.getCurrentUser().updateLocalLikeCount(shouldLike)
                }
                .doOnError { itemForLikes.setLiked(!shouldLike) }
    }

    fun fetchRelatedStories(item: FeedItem, delayer: rx.Observable<*>): rx.Observable<FeedItem> {
        // Without a related-stories link the method returns an empty observable that completes
        // without items.
        val remoteId = item.moreStoriesSectionLink?.remoteid
        if (remoteId != null) {
            return ObservableHelper.subscribeOnIo(client.getRelatedStories(remoteId))
                    .flatMap { body -> rx.Observable.from(JsonStreamUtil.toList(JsonSerializationWrapper.parseStream(body.byteStream(), FeedItem::class.java))) }
                    .filter { item -> item.isGroup && ObservableHelper.hasElements(item.items) }
                    .flatMap { relatedStoriesItem -> delayer.map { relatedStoriesItem } }
        }

        return rx.Observable.empty()
    }

    fun putUserState2(newState: UserState): rx.Observable<UserState> {
        return ObservableHelper.subscribeOnBackground(rx.Observable.just(newState))
                .flatMap { state ->
                    val contentType = okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
                    // The body is form-encoded as `data=` followed by the URL-encoded JSON of
                    // `state.state.data`. The user id and revision are passed separately.
                    val jsonString = "data=" + (FileUtil.urlEncode(JsonSerializationWrapper.toJson(state.state.data)))
                    val request = okhttp3.RequestBody.create(contentType, jsonString.toByteArray())
                    client.putUserState(state.userid, state.getRevision(), RequestBodyWrapper(request))
                            .subscribeOn(rx.schedulers.Schedulers.io())
                }
    }

    fun fetchUserCommunities(): rx.Observable<List<Magazine>> {
        val user = FlipboardManager.instance.getCurrentUser()
        // Users without a Flipboard account get an empty list with no network call. A null
        // `communities` field also yields an empty list.
        if (user.hasNoFlipboardAccount()) {
            return rx.Observable.just(emptyList<Magazine>())
        }
        return ObservableHelper.subscribeOnIo(FlipboardManager.instance.flapClient2.client.getUserCommunityGroups(user.userId))
                .map { communityLists -> communityLists.communities ?: emptyList() }
    }
}
