/*
 * Holds the OkHttp helpers for downloads, which share one lazily built client backed by a 32 MiB
 * disk cache. getCacheDir picks the cache directory from the "cache_location" preference and can
 * delete the copy at the other location. The *Async methods wrap blocking calls in Observables
 * that subscribe on the IO scheduler, while the other methods block the calling thread. Cache
 * control separates the three kinds of call: normal fetches may use the cache, downloadBytes and
 * isUrlReachable force the network, and isCached forces the cache.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.MapUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import rx.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Utilities for downloading files.
 */
object HttpDownloader {
    /**
     * getCacheDir will create a shared download dir on external and/or internal memory
     * @param context the context
     * @param cacheDirName full name of cache location
     * @param cleanExistingDuplicateLocations if true, deletes the unused location in the background.
     * @return the directory based on the cache pref
     */
    fun getCacheDir(context: Context, cacheDirName: String, cleanExistingDuplicateLocations: Boolean): File {
        // Any value other than "internal", including the default, prefers external storage.
        val cacheLocation = AppPreferences.globalSharedPrefs2.getString("cache_location", "external")
        var internalDir: File = context.getDir(cacheDirName, Context.MODE_PRIVATE)

        var externalDir: File? = null
        val sdCard = context.getExternalFilesDir(cacheDirName)
        if (sdCard?.canRead() == true) {
            externalDir = sdCard
        }
        var dir = internalDir
        // After this swap, internalDir holds the chosen directory and externalDir holds the unused
        // one. If external storage is unreadable or the preference is "internal", nothing swaps
        // and the external location is the one marked for deletion.
        if (externalDir != null && "internal" != cacheLocation) {
            // use the SD card if it's there
            dir = externalDir
            externalDir = internalDir
            internalDir = dir
        }
        if (cleanExistingDuplicateLocations) {
            val dirToDelete = externalDir
            FlipboardManager.instance.runInBackground {
                MapUtil.deleteDirectory(dirToDelete)
            }
        }
        return internalDir
    }

    /**
     * Built on first use, and that first use also deletes the unused copy of "download-cache" in
     * the background; 32L * 1024 * 1024 is 33,554,432 bytes.
     */
    private val downloadCache: Cache by lazy {
        val appContext = FlipboardManager.instance.appContext
        val dir = getCacheDir(appContext, "download-cache", true)
        Cache(dir, 32L * 1024 * 1024)
    }

    private val clientWithCache: OkHttpClient by lazy {
        // newBuilder derives a client from the shared network client, adding interceptors and a
        // cache without changing that client.
        val builder = FlipboardManager.instance.networkManager2.client.newBuilder()
        builder.interceptors().add(DownloadInterceptor())
        // Rebuilds each request from its URL string.
        builder.addNetworkInterceptor(Interceptor { chain ->
            val request = chain.request()
            val url = request.url().toString()
            chain.proceed(request.newBuilder().url(url).build())
        })
        builder.cache(downloadCache)
        builder.build()
    }

    /**
     * Fetches the URL synchronously. Returns the bytes and the content type,
     * or null if the request failed or had no body.
     */
    private fun fetchBytesSync(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    val bytes = body.bytes()
                    // The string template turns a missing content type into the text "null".
                    val formatName = "${body.contentType()}"
                    body.close()
                    return Pair(bytes, formatName)
                }
            } else {
                response.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun fetchBytesAsync(url: String): Observable<Pair<ByteArray, String>> {
        return ObservableHelper.subscribeOnIo(Observable.just(url)).flatMap { fetchBytesAsyncWithClient(it, clientWithCache) }
    }

    fun fetchBytesAsyncWithClient(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        // A failed fetch returns null, so the !! raises a NullPointerException inside map, and
        // that reaches subscribers as onError rather than as a null item.
        return ObservableHelper.subscribeOnIo(Observable.just(url)).map { fetchBytesSync(it, client)!! }
    }

    @JvmStatic
    fun downloadBytes(url: String): Pair<ByteArray, MediaType>? {
        return downloadBytesWithClient(url, clientWithCache)
    }

    /**
     * downloadBytes will only return bytes if the response body is not empty.
     */
    fun downloadBytesWithClient(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        try {
            // The response status is not checked, so any non-empty body counts, including one from
            // an error response.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build()
            val response = client.newCall(request).execute()
            val body = response.body()
            if (body != null) {
                val bytes = body.bytes()
                body.close()
                if (bytes != null && bytes.isNotEmpty()) {
                    return Pair(bytes, body.contentType())
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * True when the answer for the url is in the client's cache, without touching the network.
     */
    fun isCached(url: String, client: OkHttpClient): Boolean {
        return try {
            // Under FORCE_CACHE, OkHttp answers a cache miss with an unsuccessful 504 response, so
            // a miss reads as false.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            response.close()
            response.isSuccessful
        } catch (e: IOException) {
            false
        }
    }

    fun isUrlReachable(url: String, client: OkHttpClient): Boolean {
        return try {
            val request = Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build()
            val response = client.newCall(request).execute()
            response.close()
            response.isSuccessful
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun countDownloads(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Counters are bumped only for results that arrive through onNext; the atomic types let
        // many concurrent downloads share them.
        fetchBytesAsync(url).subscribe(object : EmptySubscriber<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    fun fetchResponse(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return ObservableHelper.subscribeOnIo(Observable.just(url)).map { url ->
            try {
                // The body is returned open, so the subscriber owns it and must close it. An
                // IOException emits null instead of an error.
                client.newCall(Request.Builder().url(url).build()).execute().body()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    @JvmStatic
    fun evictDownloadCache() {
        // Calling this before any download builds the cache first, which also starts the cleanup
        // in getCacheDir.
        downloadCache.evictAll()
    }
}
