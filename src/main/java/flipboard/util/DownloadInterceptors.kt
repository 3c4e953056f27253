package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each image request with the number of bytes the answer announces (image downloads).
 */
class WifiLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        log.debug("image %s: %s bytes%s", chain.request().url(), response.body()?.contentLength(), if (response.cacheResponse() != null) " (cached)" else "")
        return response
    }

    companion object {
        private val log = Logger.getLogger("image_download")
    }
}

/**
 * Logs each plain download (HttpDownloader) and whether it came from the download cache.
 */
class DownloadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        log.debug("download %s: %d%s", chain.request().url(), response.code(), if (response.cacheResponse() != null) " (cached)" else "")
        return response
    }

    companion object {
        private val log = Logger.getLogger("download")
    }
}
