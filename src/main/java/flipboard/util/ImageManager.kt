/*
 * Loads images for the app through one shared Picasso instance, whose OkHttp client adds a
 * size-capped disk cache, and hands out fluent requests that choose how each image reaches its
 * view. RealImageRequest collects options, resolves a url from its source (the source's url first,
 * else the plain string) and then takes one of several routes. It can show a placeholder and wait
 * for an on-demand tap when the image is not cached. It can decode a gif into a Movie shared
 * across views. Otherwise it runs an ordinary Picasso load once the view has a size. The gif route
 * keeps shared state in weakMovieCache and drawableCache, both guarded by locking on
 * weakMovieCache, while requestTargets keeps Picasso targets alive until they finish.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.util.ArrayMap
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.view.ViewLayoutChangeEvent
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.activities.SettingsFragment
import flipboard.app.views.GifContainer
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.MapUtil
import flipboard.toolbox.ObservableHelper.create as createObservable
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.ObservableHelper.getStringOrNull as readString
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Cancellable
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

object ImageManager {

    /**
     * Created on first use of imageDownloadClient. The directory comes from HttpDownloader and the
     * size from the app config, with "128MB" as the default.
     */
    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val file = HttpDownloader.getCacheDir(context, "image-download-cache", true)
        val size = readString(AppConfig.get(), "cache_size") ?: "128MB"
        // The configured size carries a two character unit suffix, e.g. "128MB"
        val max = Math.max(32L, java.lang.Long.valueOf(size.substring(0, size.length - 2)))
        // Worked example: "128MB" becomes "128", max(32, 128) = 128, so the cache holds 128 * 1024
        // * 1024 = 134217728 bytes. A configured "16MB" is raised to 32 MB. A prefix that is not a
        // number makes Long.valueOf throw.
        Cache(file, max * 1024 * 1024)
    }

    /**
     * Gif Movies keyed by url, held weakly so they can be collected once no drawable uses them.
     * Every access here locks on this map, and the same lock also guards drawableCache.
     */
    private val weakMovieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Shared download-and-decode observables for gifs that are still loading, keyed by url. An
     * entry is removed when its observable terminates.
     */
    private val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap<String, Observable<out Drawable>>()
    private var gifLog = Logger.forName("gif_loading")
    private var diskCacheName = "image_manager_disk_cache"
    /**
     * Preference flag, so the old cache directory is deleted at most once per install.
     */
    private var clearedOldCacheKey = "has_cleared_old_glide_cache"
    /**
     * First read inside init when the Picasso downloader is built. That read also creates
     * downloadCache and loads the "animate_gifs" preference.
     */
    val imageDownloadClient: OkHttpClient by lazy { createHttpClient() }
    private var animateGifs = false
    private var diskCacheDir: File? = null
    /**
     * Picasso's bitmap memory cache, kept here so clearMemoryCache and shutdown can empty it.
     */
    private var memoryCache: LruCache

    /**
     * Runs on first access to ImageManager. Picasso.setSingletonInstance only succeeds while no
     * Picasso singleton exists, so nothing may call Picasso.with before this object is first
     * touched.
     */
    init {
        val context = FlipboardManager.instance.appContext
        memoryCache = LruCache(context)
        Picasso.setSingletonInstance(Picasso.Builder(context)
                .memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(imageDownloadClient))
                .build())
        if (!FlipboardManager.instance.sharedPreferences.getBoolean(clearedOldCacheKey, false)) {
            // Remove the disk cache of the previous image loader once
            FlipboardManager.instance.postDelayed(1000L) {
                val cacheDir = context.cacheDir
                if (cacheDir != null) {
                    MapUtil.deleteDirectory(File(cacheDir, diskCacheName))
                }
                // The flag is written only after the delayed deletion runs, so if the process dies
                // within that second the deletion is retried on the next launch.
                FlipboardManager.instance.sharedPreferences.edit().putBoolean(clearedOldCacheKey, true).apply()
            }
        }
    }

    // Strong references to pending targets, Picasso only holds them weakly
    private val requestTargets = mutableSetOf<Target>()

    fun setAnimateGifs(animateGifs: Boolean) {
        this.animateGifs = animateGifs
    }

    fun getAnimateGifs(): Boolean {
        return animateGifs
    }

    fun getGifLog(): Logger {
        return gifLog
    }

    /**
     * Callers that read or change this map should lock on it, as the gif path here does.
     */
    fun getWeakMovieCache(): ArrayMap<String, WeakReference<Movie>> {
        return weakMovieCache
    }

    /**
     * Shares its lock with the movie cache: synchronize on getWeakMovieCache() before touching it.
     */
    fun getDrawableCache(): MutableMap<String, Observable<out Drawable>> {
        return drawableCache
    }

    @JvmStatic
    fun with(application: Context): ImageRequestBuilder {
        return RealImageRequest(application)
    }

    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * Frees what the loader holds in memory (low memory): the bitmap cache and the gif movies.
     */
    @JvmStatic
    fun shutdown() {
        clearMemoryCache()
        // Same lock the gif loading path uses when it reads and writes this map.
        synchronized(weakMovieCache) {
            weakMovieCache.clear()
        }
    }

    /**
     * Starts from the app's shared client, so its settings carry over, then adds the image disk
     * cache and a WifiLogger application interceptor. As a side effect it loads the gif animation
     * setting from preferences, which happens when ImageManager initializes.
     */
    private fun createHttpClient(): OkHttpClient {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        setAnimateGifs(FlipboardManager.instance.sharedPreferences.getBoolean("animate_gifs", SettingsFragment.DEFAULT_ANIMATE_GIFS))
        builder.cache(downloadCache)
        builder.interceptors().add(WifiLogger())
        // Rebuild every request from the string form of its url
        builder.addNetworkInterceptor(Interceptor { chain ->
            val request = chain.request()
            val url = request.url().toString()
            // The request is rebuilt from the string form of its url at the network layer, below
            // the cache.
            chain.proceed(request.newBuilder().url(url).build())
        })
        return builder.build()
    }

    @JvmStatic
    fun clearDiskCache() {
        try {
            // Removes every entry of the OkHttp image cache. Failures are printed and swallowed,
            // so callers get no signal.
            downloadCache.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Get disk cache size.
     *
     * @return first = flipboard cache size, second = flipboard cache size plus disk cache size
     * (disk cache counted as 0 if it can't be measured), null if there is no cache directory
     */
    @JvmStatic
    val diskCacheSize: Pair<String, String>?
        get() {
            // With no cache directory set there is nothing to measure, so the getter returns null.
            val diskCacheDir = diskCacheDir ?: return null
            val cacheSize = AndroidUtil.sizeOf(diskCacheDir)
            val flipboardCacheSizeStr = MapUtil.formatSize(cacheSize)
            val diskCacheSize = try {
                downloadCache.size()
            } catch (e: Exception) {
                e.printStackTrace()
                0L
            }
            // Example: a directory of 10 MB and a download cache of 50 MB yield the formatted 10
            // MB as first and the formatted 60 MB as second.
            val diskCacheSizeStr = MapUtil.formatSize(diskCacheSize + cacheSize)
            return Pair(flipboardCacheSizeStr, diskCacheSizeStr)
        }

    /**
     * Options that can be set before an image is given. Each load overload returns an
     * ImageRequest, and the default methods are aliases: newRequest returns the same object,
     * asCircle is circleCrop and centerInside is fitCenter.
     */
    interface ImageRequestBuilder {
        fun load(url: Image?): ImageRequest
        fun load(url: ValidImage?): ImageRequest
        fun load(url: String?): ImageRequest
        fun placeholder(res: Int): ImageRequestBuilder
        fun placeholder(drawable: Drawable): ImageRequestBuilder
        fun circleCrop(borderWidth: Int, borderColor: Int): ImageRequestBuilder
        fun noFade(): ImageRequestBuilder
        fun skipMemoryCache(): ImageRequestBuilder
        fun fitCenter(): ImageRequestBuilder
        fun circleCrop(): ImageRequestBuilder
        fun skipGifAnimation(): ImageRequestBuilder
        fun preferArgb8888(): ImageRequestBuilder
        fun newRequest(): ImageRequestBuilder = this
        fun asCircle(): ImageRequestBuilder = circleCrop()
        fun centerInside(): ImageRequestBuilder = fitCenter()
    }

    /**
     * Adds the terminal operations (into, observeView and the fetch methods) and narrows the
     * builder's return types, so chained calls after load stay ImageRequests.
     */
    interface ImageRequest : ImageRequestBuilder {
        override fun skipMemoryCache(): ImageRequest
        override fun placeholder(res: Int): ImageRequest
        override fun circleCrop(borderWidth: Int, borderColor: Int): ImageRequest
        override fun placeholder(drawable: Drawable): ImageRequest
        fun into(imageView: ImageView)
        fun into(mediaView: FLMediaView)
        fun fetchBitmap(widthPx: Int, heightPx: Int): Observable<Bitmap>
        fun resize(widthPx: Int, heightPx: Int): Observable<Bitmap> = fetchBitmap(widthPx, heightPx)
        fun observeView(mediaView: FLMediaView): Observable<View>
        fun centerCrop(): ImageRequest
        override fun fitCenter(): ImageRequest
        fun canLoadSize(width: Int, height: Int): Boolean
        override fun circleCrop(): ImageRequest
        fun skipOnDemand(): ImageRequest
        fun fetchFullBitmap(): Observable<Bitmap>
        fun fetchBytes(): Observable<Pair<ByteArray, String>>?
        fun fetchBytesWithHeaders(): Pair<ByteArray, MediaType>?
        fun fetchResponse(): Observable<ResponseBody>
        val isGif: Boolean
        fun fit(): ImageRequest = fitCenter()
        override fun centerInside(): ImageRequest = fitCenter()
        override fun asCircle(): ImageRequest = circleCrop()
        fun noPlaceholder(): ImageRequest

        /** The image's bytes and content type; an error when there is no url. */
        fun toObservable(): Observable<Pair<ByteArray, String>> = fetchBytes() ?: Observable.error(RuntimeException("No valid image to load"))
    }

    /**
     * One mutable object is both builder and request: every setter changes a field and returns
     * this. When a source from load(Image) or load(ValidImage) yields a url it wins, and the
     * string from load(String) is only the fallback.
     */
    private class RealImageRequest(val context: Context) : ImageRequest {
        /**
         * Set by into(FLMediaView) or observeView. When it is null the on-demand and gif routes
         * are skipped and priority() uses NORMAL.
         */
        var mediaView: FLMediaView? = null
            private set
        private var placeholderResId = 0
        private var placeholderDrawable: Drawable? = null
        private var noMemoryCache = false
        /**
         * Null means the default: a focal-point crop if the source has a focal point, otherwise
         * center crop.
         */
        private var scaleType: ImageView.ScaleType? = null
        var circleCropEnabled = false
            private set
        var circleBorderWidth = 0
            private set
        private var skipGif = false
        private var skipOnDemand = false
        var preferArgb8888 = false
            private set
        private var source: ImageUrlSource? = null
        private var url: String? = null
        private var fade = true
        /**
         * -1 is the same border colour circleCrop() passes when no border is asked for.
         */
        var circleBorderColor = -1
            private set

        override fun load(url: Image?): ImageRequest {
            // Replaces the source, and null clears it. A url given through load(String) still
            // serves as the fallback.
            source = if (url != null) ImageSource(url) else null
            return this
        }

        override fun load(url: ValidImage?): ImageRequest {
            source = if (url != null) ValidImageSource(url) else null
            return this
        }

        override fun load(url: String?): ImageRequest {
            this.url = url
            return this
        }

        override fun noFade(): RealImageRequest {
            fade = false
            return this
        }

        override fun placeholder(res: Int): RealImageRequest {
            placeholderResId = res
            return this
        }

        override fun placeholder(drawable: Drawable): RealImageRequest {
            placeholderDrawable = drawable
            return this
        }

        /**
         * Clears both placeholder kinds, so showPlaceholder falls back to the source's dominant
         * colour or to no image.
         */
        override fun noPlaceholder(): RealImageRequest {
            placeholderResId = 0
            placeholderDrawable = null
            return this
        }

        override fun skipMemoryCache(): RealImageRequest {
            noMemoryCache = true
            return this
        }

        override fun centerCrop(): RealImageRequest {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun fitCenter(): RealImageRequest {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        override fun circleCrop(): RealImageRequest {
            return circleCrop(0, -1)
        }

        override fun circleCrop(borderWidth: Int, borderColor: Int): RealImageRequest {
            circleCropEnabled = true
            circleBorderWidth = borderWidth
            circleBorderColor = borderColor
            return this
        }

        override fun skipGifAnimation(): RealImageRequest {
            skipGif = true
            return this
        }

        override fun skipOnDemand(): RealImageRequest {
            skipOnDemand = true
            return this
        }

        override fun preferArgb8888(): RealImageRequest {
            preferArgb8888 = true
            return this
        }

        /**
         * Asks the source for a url suited to the screen size from AndroidUtil, falling back to
         * the plain url. into, observeView and the fetch methods use this.
         */
        private fun resolveUrl(): String? {
            val source = source
            if (source != null) {
                val directUrl = source.getUrlForSize(AndroidUtil.width(), AndroidUtil.height())
                if (directUrl != null) {
                    return directUrl
                }
            }
            return url
        }

        /**
         * Uses the source's size-independent url, so isGif and the Movie decode look at the same
         * url whatever the view size.
         */
        private fun resolveGifUrl(): String? {
            val source = source
            if (source != null) {
                val directUrl = source.getUrl()
                if (directUrl != null) {
                    return directUrl
                }
            }
            return url
        }

        /**
         * Same fallback as resolveUrl but for a given size. loadWithPicasso passes the view's
         * current width and height.
         */
        private fun resolveUrlForSize(width: Int, height: Int): String? {
            val source = source
            if (source != null) {
                val directUrl = source.getUrlForSize(width, height)
                if (directUrl != null) {
                    return directUrl
                }
            }
            return url
        }

        /**
         * True only when a url resolves and HttpDownloader reports it as already in the image
         * client's cache. loadOnDemand runs the same check on the io scheduler.
         */
        override fun canLoadSize(width: Int, height: Int): Boolean {
            val url = resolveUrlForSize(width, height)
            return url != null && HttpDownloader.isCached(url, imageDownloadClient)
        }

        override fun into(mediaView: FLMediaView) {
            this.mediaView = mediaView
            // mediaView must be set before delegating, because into(ImageView) only takes the
            // on-demand and gif routes when it is non-null.
            into(mediaView.getOrCreateImageView())
        }

        /**
         * Branches are tried in order. First, on-demand when a media view is set, on-demand is not
         * skipped and the network is connected. Then the animated gif decode. Then an immediate
         * Picasso load if the view already has a size. Otherwise a load after the first layout
         * that gives a positive size. When offline, the on-demand check is skipped and loading
         * goes straight to the gif or Picasso routes.
         */
        override fun into(imageView: ImageView) {
            val source = source
            if (source != null) {
                // Passes the source's dimensions to the media view before any load starts.
                mediaView?.setImageSize(source.getWidth(), source.getHeight())
            }
            val url = resolveUrl()
            val mediaView = mediaView
            if (url != null && mediaView != null && !skipOnDemand && FlipboardManager.instance.networkManager.isConnected()) {
                loadOnDemand(url, imageView, mediaView).subscribe(DownloadCallback())
            } else if (getAnimateGifs() && !skipGif && mediaView != null && isGif) {
                // If the Movie decode fails, the same view falls back to an ordinary Picasso load.
                tryLoadGifWithMovie(imageView).bindTo(imageView).onErrorResumeNext(loadWithPicassoIntoEvents(imageView)).subscribe(DownloadCallback())
            } else if (imageView.width > 0 && imageView.height > 0) {
                loadWithPicasso(imageView)
            } else {
                // Wait until the view has been laid out so its size is known
                val layoutChanges = RxView.layoutChangeEvents(imageView)
                        .takeFirst(Func1<ViewLayoutChangeEvent, Boolean> { imageView.width > 0 && imageView.height > 0 })
                        .doOnNext { loadWithPicasso(imageView) }
                layoutChanges.bindTo(imageView).subscribe()
            }
        }

        /**
         * Like into(FLMediaView), but returns an Observable that emits the image view when the
         * route finishes. The network load waits for subscription, while placeholder and view-tag
         * updates may already happen at call time.
         */
        override fun observeView(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            return observeViewImpl(mediaView.getOrCreateImageView())
        }

        private fun observeViewImpl(imageView: ImageView): Observable<View> {
            val mediaView = mediaView
            val source = source
            if (source != null && mediaView != null) {
                mediaView.setImageSize(source.getWidth(), source.getHeight())
            }
            val url = resolveUrl()
            // A blank url is treated like no url: the placeholder is shown and the view is emitted
            // at once.
            if (url != null && !url.isBlank()) {
                return if (mediaView != null && !skipOnDemand && FlipboardManager.instance.networkManager.isConnected()) {
                    loadOnDemand(url, imageView, mediaView)
                } else {
                    loadIntoEvents(imageView)
                }
            }
            showPlaceholder(imageView)
            return Observable.just(imageView as View)
        }

        /**
         * The cache check runs on the io scheduler and its result is handled on the main thread. A
         * cached image loads normally. An uncached one shows the placeholder and registers this
         * request with the media view so the load can be started later. Either way the view is
         * emitted.
         */
        private fun loadOnDemand(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(url)
                    .subscribeOn(Schedulers.io())
                    .map(Func1<String, Boolean> { HttpDownloader.isCached(it, imageDownloadClient) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(Func1<Boolean, Observable<View>> { fromCache ->
                        if (fromCache) {
                            loadIntoEvents(imageView)
                        } else {
                            // Not cached yet: let the user load the image on demand
                            showPlaceholder(imageView)
                            mediaView.setOnDemandImageUrl(this@RealImageRequest)
                            Observable.just<View>(imageView)
                        }
                    })
        }

        /**
         * Same choice as in into: the gif decode with Picasso as fallback, or Picasso alone.
         */
        private fun loadIntoEvents(imageView: ImageView): Observable<View> {
            return if (getAnimateGifs() && !skipGif && mediaView != null && isGif) {
                tryLoadGifWithMovie(imageView).bindTo(imageView).onErrorResumeNext(loadWithPicassoIntoEvents(imageView))
            } else {
                loadWithPicassoIntoEvents(imageView)
            }
        }

        /**
         * Precedence: the placeholder drawable, then a positive resource id, then the source's
         * first dominant colour as a solid colour. With none of these the view is cleared.
         */
        private fun showPlaceholder(imageView: ImageView) {
            val source = source
            if (placeholderDrawable != null) {
                imageView.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            } else if (source != null && source.getDominantColors().isNotEmpty()) {
                imageView.setImageDrawable(ColorDrawable(source.getDominantColors()[0]))
            } else {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * Fails at once with no url. Otherwise it completes any emitter from an earlier load still
         * stored on this view, waits until the view has a positive size (now or after a layout
         * change), and starts one Picasso load whose emitter is stored in the view tag. On
         * termination the tag is cleared only if it still holds this emitter, so a newer load's
         * emitter is left alone.
         */
        private fun loadWithPicassoIntoEvents(imageView: ImageView): Observable<View> {
            val exception = if (resolveUrl() == null) RuntimeException("No valid image to load") else null
            if (exception != null) {
                return Observable.error<View>(exception)
            }
            // Complete the load that was previously started for this view
            (imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?)?.onCompleted()
            // Captured by the lambda so doOnTerminate can compare identities with whatever emitter
            // the view tag holds by then.
            var subscriber: Emitter<View>? = null
            return Observable.just(imageView)
                    .mergeWith(RxView.layoutChanges(imageView).map(Func1<Void, ImageView> { imageView }))
                    .filter(Func1<ImageView, Boolean> { it.width > 0 && it.height > 0 })
                    .take(1)
                    .flatMap(Func1<ImageView, Observable<View>> { view ->
                        createObservable<View>(Emitter.BackpressureMode.NONE) { emitter ->
                            subscriber = emitter
                            imageView.setTag(R.id.image_load_subscriber_tag, emitter)
                            loadWithPicasso(view, emitter)
                        }
                    })
                    .doOnTerminate(Action0 {
                        if (subscriber === imageView.getTag(R.id.image_load_subscriber_tag)) {
                            imageView.setTag(R.id.image_load_subscriber_tag, null)
                        }
                    })
                    .bindTo(imageView)
        }

        /**
         * With an emitter, success emits the view and then completes. An error completes without
         * emitting, so subscribers see an empty completion rather than an error. The bitmap config
         * defaults to RGB_565 at 2 bytes per pixel, so a 1000x1000 image needs about 2 MB instead
         * of 4 MB with ARGB_8888.
         */
        private fun loadWithPicasso(imageView: ImageView, emitter: Emitter<View>? = null) {
            val source = source
            val creator = Picasso.with(context).load(resolveUrlForSize(imageView.width, imageView.height)).priority(priority())
            applySize(imageView.width, imageView.height, creator)
            // Same precedence as showPlaceholder, except that with nothing available no
            // placeholder is set.
            if (placeholderDrawable != null) {
                creator.placeholder(placeholderDrawable)
            } else if (placeholderResId > 0) {
                creator.placeholder(placeholderResId)
            } else if (source != null) {
                val colors = source.getDominantColors()
                if (colors.isNotEmpty()) {
                    creator.placeholder(ColorDrawable(colors[0]))
                }
            }
            if (!fade) {
                creator.noFade()
            }
            if (circleCropEnabled) {
                creator.transform(CircleTransformation(circleBorderWidth, circleBorderColor))
            }
            creator.config(if (preferArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                creator.into(imageView, object : Callback {
                    override fun onSuccess() {
                        emitter.onNext(imageView)
                        emitter.onCompleted()
                    }

                    override fun onError() {
                        emitter.onCompleted()
                    }
                })
            } else {
                creator.into(imageView)
            }
        }

        /**
         * A focal point with no explicit scale type gives an exact-size FocusedCropTransformation,
         * which requires positive dimensions and otherwise throws IllegalArgumentException. In all
         * other cases the image is resized with onlyScaleDown. Example: for a 400x300 target, a
         * 1200x900 image is scaled to 400x300, but a 200x150 image stays at 200x150.
         */
        private fun applySize(width: Int, height: Int, creator: RequestCreator) {
            val focusPoint = source?.getFocalPoint()
            if (focusPoint != null && scaleType == null) {
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusedCropTransformation(width, height, focusPoint))
            } else {
                creator.resize(width, height).onlyScaleDown()
                if (scaleType == null || scaleType == ImageView.ScaleType.CENTER_CROP) {
                    creator.centerCrop()
                } else if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                    creator.centerInside()
                }
            }
        }

        /**
         * A visible media view gets HIGH, an off-screen one LOW, and a request with no media view
         * NORMAL.
         */
        private fun priority(): Picasso.Priority {
            val mediaView = mediaView
            return if (mediaView == null) {
                Picasso.Priority.NORMAL
            } else if (mediaView.isVisibleToUser()) {
                Picasso.Priority.HIGH
            } else {
                Picasso.Priority.LOW
            }
        }

        /**
         * False whenever the source reports a still image. Otherwise it depends on the extension
         * of the gif url: "path/a.gif?w=10" gives "gif", because MimeTypeMap ignores the query.
         */
        override val isGif: Boolean
            get() = source?.isStill() != true && MimeTypeMap.getFileExtensionFromUrl(resolveGifUrl()) == "gif"

        /**
         * Sets only an explicit placeholder (no dominant colour), resets the download progress to
         * 0 and creates a tracker that claims the image view. A Movie still alive in the weak
         * cache is wrapped in a new MovieDrawable for this view. Otherwise one shared
         * download-and-decode is reused or created. The result is delivered on the main thread,
         * sets the drawable and starts the animation only when visible.
         */
        private fun tryLoadGifWithMovie(imageView: ImageView): Observable<View> {
            if (placeholderDrawable != null) {
                imageView.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            }
            mediaView?.setDownloadProgress(0f)
            val tracker = if (mediaView != null) GifLoadingTracker(mediaView, imageView) else null
            val gifUrl = resolveGifUrl()
            if (gifUrl != null) {
                // Checked under the lock because decode threads write this map.
                val movieDrawable = synchronized(weakMovieCache) {
                    val reference = weakMovieCache[gifUrl]
                    val movie = reference?.get()
                    if (movie != null) MovieDrawable(movie) else null
                }
                val drawableObservable: Observable<out Drawable>
                if (movieDrawable != null) {
                    gifLog.info("Already had drawable for url: %s", gifUrl)
                    drawableObservable = Observable.just<MovieDrawable>(movieDrawable)
                } else {
                    drawableObservable = synchronized(weakMovieCache) {
                        // Share one download between all views showing the same gif
                        var createdObservable: Observable<out Drawable>? = drawableCache[gifUrl]
                        if (createdObservable == null) {
                            createdObservable = HttpDownloader.fetchResponse(gifUrl, imageDownloadClient)
                                    .observeOn(Schedulers.computation())
                                    .map(Func1<ResponseBody?, MovieDrawable> { body ->
                                        val movie = Movie.decodeStream(Okio.buffer(object : ForwardingSource(body!!.source()) {
                                            private var totalBytesRead = 0L

                                            override fun read(sink: Buffer, byteCount: Long): Long {
                                                val bytesRead = super.read(sink, byteCount)
                                                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                                                val contentLength = body!!.contentLength()
                                                if (contentLength > 0) {
                                                    tracker?.setProgress(totalBytesRead.toFloat() / contentLength)
                                                }
                                                return bytesRead
                                            }
                                        }).inputStream())
                                        MapUtil.close(body)
                                        // A missing or zero-length Movie becomes an error, and the
                                        // callers' onErrorResumeNext turns that into a Picasso
                                        // load.
                                        if (movie == null || movie.duration() <= 0) {
                                            throw RuntimeException("Invalid movie")
                                        }
                                        synchronized(weakMovieCache) {
                                            gifLog.info("Saving Movie to weak cache for url: %s", gifUrl)
                                            // Stored weakly, so a later request can reuse the
                                            // decoded Movie only while some drawable still holds
                                            // it.
                                            weakMovieCache.put(gifUrl, WeakReference(movie))
                                        }
                                        MovieDrawable(movie)
                                    })
                                    .doOnTerminate(Action0 {
                                        synchronized(weakMovieCache) {
                                            drawableCache.remove(gifUrl)
                                            gifLog.info("Unsubscribed, removing observable, for url: %s, %d left", gifUrl, drawableCache.size)
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .share()
                        }
                        gifLog.info("Caching observable for url: %s, %d cached", gifUrl, drawableCache.size)
                        drawableCache.put(gifUrl, createdObservable)
                        createdObservable
                    }
                }
                return drawableObservable
                        .doOnNext(Action1<Drawable> { drawable ->
                            var visible = true
                            gifLog.info("Got result for url: %s", gifUrl)
                            imageView.setImageDrawable(drawable)
                            if (drawable is Animatable) {
                                val view = mediaView
                                if (view != null) {
                                    visible = view.isVisibleToUser()
                                    // Lets an enclosing GifContainer, if any, know its gif has
                                    // loaded.
                                    AndroidUtil.findParent(view, GifContainer::class.java)?.onGifLoaded()
                                    view.setDownloadProgress(1.0f)
                                }
                                if (visible && AndroidUtil.isVisible(imageView)) {
                                    drawable.start()
                                }
                            }
                        })
                        .map(Func1<Drawable, View> { imageView })
            }
            // Callers recover from this error with a Picasso load.
            return Observable.error(NullPointerException("gifUrl is null"))
        }

        /**
         * Non-positive sizes throw synchronously rather than as an Observable error, and a missing
         * url is reported and returned as an error. No placeholder or fade applies. The anonymous
         * Target sits in requestTargets until it loads, fails or is cancelled. The observable
         * subscribes on the main thread, where Picasso requires into to be called.
         */
        override fun fetchBitmap(widthPx: Int, heightPx: Int): Observable<Bitmap> {
            if (widthPx <= 0 || heightPx <= 0) {
                Logger.main.warning("Width and height are %sx%s", widthPx, heightPx)
                throw IllegalArgumentException("Width and height must be > 0")
            }
            val url = resolveUrl()
            if (url == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                ErrorReporter.report(exception, null)
                return Observable.error<Bitmap>(exception)
            }
            return createObservable<Bitmap>(Emitter.BackpressureMode.NONE) { emitter ->
                val creator = Picasso.with(context).load(url).priority(priority())
                applySize(widthPx, heightPx, creator)
                if (circleCropEnabled) {
                    creator.transform(CircleTransformation(circleBorderWidth, circleBorderColor))
                }
                creator.config(if (preferArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        emitter.onNext(bitmap)
                        emitter.onCompleted()
                        requestTargets.remove(this)
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        val exception = IllegalStateException("Error loading url: " + url + " or " + source)
                        exception.printStackTrace()
                        emitter.onError(exception)
                        requestTargets.remove(this)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                emitter.setCancellation(Cancellable {
                    Picasso.with(context).cancelRequest(target)
                    requestTargets.remove(target)
                })
                requestTargets.add(target)
                creator.into(target)
            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        override fun fetchFullBitmap(): Observable<Bitmap> {
            // fitCenter sets a scale type, so applySize skips the focal crop. Resizing to
            // Int.MAX_VALUE with onlyScaleDown then leaves the image at its own size. This also
            // changes this request's scale type.
            return fitCenter().fetchBitmap(Int.MAX_VALUE, Int.MAX_VALUE)
        }

        /**
         * Returns null rather than an error when no url resolves, and toObservable turns that null
         * into an error.
         */
        override fun fetchBytes(): Observable<Pair<ByteArray, String>>? {
            val url = resolveUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return HttpDownloader.fetchBytesAsyncWithClient(url, imageDownloadClient)
        }

        /**
         * Returns null when no url resolves, otherwise whatever HttpDownloader returns using the
         * image client and its disk cache.
         */
        override fun fetchBytesWithHeaders(): Pair<ByteArray, MediaType>? {
            val url = resolveUrl()
            return if (url != null) {
                HttpDownloader.downloadBytesWithClient(url, imageDownloadClient)
            } else null
        }

        /**
         * Every missing url becomes a NullPointerException error instead of an exception thrown at
         * the call site.
         */
        override fun fetchResponse(): Observable<ResponseBody> {
            val url = resolveUrl()
            return if (url != null) {
                HttpDownloader.fetchResponse(url, imageDownloadClient).map { it!! } ?: Observable.error(NullPointerException("url is null"))
            } else Observable.error(NullPointerException("url is null"))
        }
    }

    /**
     * Subscriber for loads whose result nobody waits for; it prints any error.
     */
    class DownloadCallback : EmptySubscriber<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Reports gif download progress to a media view from the decoding thread. On construction it
     * tags the image view with itself. setProgress detaches once another tracker has claimed that
     * view, and otherwise posts run to the UI thread. Because progress is overwritten before the
     * post runs, the UI shows the latest value.
     */
    class GifLoadingTracker(private var mediaView: FLMediaView?, private var imageView: ImageView?) : Runnable {
        private var progress = 0f

        fun setProgress(progress: Float) {
            if (mediaView != null) {
                // Stop reporting once the view was reused for another gif
                if (imageView == null || imageView!!.getTag(R.id.animated_gif_loading_tag) !== this) {
                    mediaView = null
                    imageView = null
                    return
                }
                this.progress = progress
                // run applies the value stored just above, on the UI thread.
                FlipboardManager.instance.runOnUiThread(this)
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }

        init {
            imageView?.setTag(R.id.animated_gif_loading_tag, this)
        }
    }
}
