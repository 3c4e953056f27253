/*
 * Records Flipboard API requests made through OkHttp as JSON files in a cache directory, for later
 * debugging. The interceptor lets the request through, captures its final URL, method, job id,
 * status, size and decoded response body, then hands the entry to a synchronized save step. That
 * step writes one file per request and prunes the directory to the 50 newest files. loadEntries
 * reads them back newest first.
 */
package flipboard.io

import android.support.v4.util.ArrayMap
import flipboard.json.JsonSerializationWrapper
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.Response

object RequestLogStore {

    /**
     * Runs once when the object is first accessed; a plain file occupying this path is deleted so
     * the directory can be created.
     */
    private val requestLogDir = File(FlipboardManager.instance.appContext.cacheDir, "requestLogs").apply {
        if (isFile) {
            delete()
        }
        mkdirs()
    }

    internal class NewestFirstComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            // Compares f2 to f1, so files with later modification times sort first.
            return java.lang.Long.valueOf(f2.lastModified()).compareTo(f1.lastModified())
        }
    }

    internal class CleanupComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            // Same ordering as NewestFirstComparator; the cleanup relies on the newest files
            // coming first.
            return java.lang.Long.valueOf(f2.lastModified()).compareTo(f1.lastModified())
        }
    }

    val interceptor : Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Start time is taken before the call proceeds, so it marks when the request was sent.
            val entry = RequestLogEntry().apply {
                url = request.url().toString()
                startTimeUTC = System.currentTimeMillis()
            }

            var response: Response? = null
            var exception: IOException? = null
            try {
                response = chain.proceed(request)
                if (response != null) {
                    // Uses the URL of the request that produced the response, which can differ
                    // from the original after redirects.
                    entry.url = response.request().url().toString()
                }
            } catch (e: IOException) {
                exception = e
            }

            // Only API requests with a response are logged; other traffic passes through
            // untouched.
            if (entry.isFlipboardApiRequest && response != null) {
                try {
                    entry.flJobId = FlipboardManager.instance.networkManager2.getJobId(response)
                    entry.httpMethod = request.method()
                    if (exception != null) {
                        entry.response = ArrayMap<String, Any>().apply {
                            put("exception", exception)
                        }
                    } else {
                        entry.statusCode = response.code()

                        // peekBody copies the body without consuming it, so the caller can still
                        // read the real response.
                        val body = response.peekBody(Integer.MAX_VALUE.toLong())
                        entry.responseSizeBytes = body.contentLength()
                        var stream = body.byteStream()
                        val contentEncoding = response.header("Content-Encoding")
                        // The peeked bytes are still encoded, so gzip or deflate bodies are
                        // wrapped in a decompressing stream before parsing; other encodings are
                        // read as is.
                        if (contentEncoding != null) {
                            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                                stream = GZIPInputStream(stream)
                            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                                stream = InflaterInputStream(stream)
                            }
                        }

                        val isStreamUpdate = (entry.url ?: "").contains("updateFeed")
                        if (isStreamUpdate) {
                            // This has a huge response body. Dumping out to JSON will cause a big memory spike.
                            val items = JsonSerializationWrapper.parseStream(stream, MutableMap::class.java)
                            try {
                                val objects = ArrayList<Any>()
                                while (items.hasNext()) {
                                    objects.add(items.next())
                                }
                                entry.response = ArrayMap<String, Any>().apply {
                                    put("streamed", objects)
                                }
                            } catch (e: OutOfMemoryError) {
                                Logger.main.error("Out of memory parsing network request response for debugging, %s", e)
                                e.printStackTrace()
                                entry.response = ArrayMap<String, Any?>().apply {
                                    put("client-side error", "out of memory while parsing for this log entry")
                                }
                            } finally {
                                // Closes the parser even when running out of memory, releasing the
                                // underlying stream.
                                items.close()
                            }

                        } else {
                            entry.response = JsonSerializationWrapper.read(stream, MutableMap::class.java) as Map<String, Any>?
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.main.debug("Request was: " + entry.url)
                    entry.response = ArrayMap<String, Any?>().apply {
                        put("client-side error", e.message)
                    }
                }

                entry.finished = true
                saveEntry(entry)
            }
            // A network failure is rethrown after logging so the caller sees the same IOException.
            if (exception != null) {
                throw exception
            }

            // Reached only when proceed returned normally, so response is set.
            return response!!
        }

    }

    /**
     * Synchronized because interceptors can run on several threads at once, and the write and
     * prune steps share one directory.
     */
    @Synchronized
    private fun saveEntry(entry: RequestLogEntry) {
        // Names combine start and save times, e.g. a request started at 1000 and saved at 1250
        // becomes "1000-1250.json".
        val fileName = "${entry.startTimeUTC}-${System.currentTimeMillis()}.json"
        File(requestLogDir, fileName).run {
            delete()
            JsonSerializationWrapper.write(entry, this)
        }

        // Keep the 50 newest logs, delete the rest
        requestLogDir.listFiles()
                ?.sortedWith(CleanupComparator())
                ?.drop(50)
                ?.forEach { it.delete() }
    }

    fun loadEntries() : List<RequestLogEntry> {
        // Files for which read returns null are skipped, and a missing listing gives an empty
        // list.
        return requestLogDir.listFiles()
                ?.sortedWith(NewestFirstComparator())
                ?.mapNotNull { JsonSerializationWrapper.read(it, RequestLogEntry::class.java) }
                ?: emptyList()
    }
}
