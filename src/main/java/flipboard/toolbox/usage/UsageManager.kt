package flipboard.toolbox.usage

import android.content.Context
import kotlin.NotImplementedError
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import flipboard.toolbox.FileUtil
import flipboard.toolbox.events.EmptySubscriber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * A [UsageEvent] tracking and mobile analytics platform.
 */
abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase: (UsageEvent) -> Unit = {},
        private val logToServer: (Throwable, String) -> Unit) {

    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    val eventBus: SerializedSubject<UsageEvent, UsageEvent> = SerializedSubject(PublishSubject.create<UsageEvent>())
    val bytesTransferred = AtomicLong()
    val utcOffsetMinutes: Int

    /**
     * @return The product version string that's being used.
     */
    abstract fun getVersion(): String

    /**
     * @return The current user ID of the logged in user or `0` if there is no
     * logged in user.
     */
    open val userId: Long
        get() = 0

    /**
     * @return The current session ID for linking events together. Default is no session ID.
     */
    open val sessionId: String?
        get() = null

    /**
     * @return The UDID of the current device, if available. Default is no UDID.
     */
    open val udid: String?
        get() = null

    /**
     * @return The network type string. Default is no network type string.
     */
    open val network: String?
        get() = null

    /**
     * @return The network operator name, if available. Default is no network name.
     */
    open val networkOperatorName: String?
        get() = null

    /**
     * @return The product type of the current app.
     */
    abstract val productType: UsageEvent.ProductType

    /**
     * @return Whether the mode of the application is running in App China mode.
     */
    open val isChina: Boolean
        get() = false

    /**
     * @return The mode of the application.
     */
    open val appMode: String?
        get() = null

    /**
     * @return The campaign that any usage events should be referenced against. Default
     * is no campaign value.
     */
    open val referringCampaign: String?
        get() = null

    /**
     * @return Whether the event came from a Briefing. Default is no value.
     */
    open val fromBriefing: Boolean?
        get() = null

    /**
     * @return The configuration edition number. Default is `null`.
     */
    open val contentGuideEdition: String?
        get() = null

    /**
     * @return The list of any server-defined experiments that are currently active.
     * Default is `null`.
     */
    open val runningExperiments: String?
        get() = null

    /**
     * @return The version that the user activated (installed or upgraded to) the app.
     * Default is `null`.
     */
    open val activatedVersion: String?
        get() = null

    /**
     * @return The endpoint URL for usage reporting. The default throws, so subclasses
     * must override it.
     */
    open val usageUrl: String
        get() {
            // Read on every upload, so a missing override fails at the first upload, not at
            // construction.
            throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
        }

    init {
        val calendar = Calendar.getInstance()
        val tzOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)
        // ZONE_OFFSET plus DST_OFFSET is in milliseconds; for UTC+5:30, 19,800,000 / 60 / 1000 =
        // 330 minutes. West of UTC gives a negative value.
        this.utcOffsetMinutes = (tzOffset / 60) / 1000

        // Batch up events from the event bus, serialize and deflate them, then upload them
        eventBus.buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map { events ->
                    // `events` is the current batch of events, also creating the serialized version
                    val formBody = "data=" + FileUtil.urlEncode(serialize(events))

                    // The form body "data=<encoded JSON>" is deflated as UTF-8 bytes, matching the
                    // "Content-Encoding: deflate" header set in upload.
                    Pair(events, deflate(formBody.toByteArray(Charsets.UTF_8)))
                }
                .subscribe { pair -> upload(pair.first, pair.second) }
    }

    /**
     * Puts the given [usageEvent] on the event bus and, if [toFirebase] is set, also
     * sends it to Firebase.
     */
    fun submit(usageEvent: UsageEvent, toFirebase: Boolean) {
        // put the usage event onto the bus
        eventBus.onNext(usageEvent)

        // possibly upload to firebase
        if (toFirebase) {
            // The default sendToFirebase does nothing, so toFirebase has no effect unless a
            // function was passed in.
            sendToFirebase(usageEvent)
        }
    }

    /* ********************* Start method overrides section ********************* */

    /**
     * Parses the given `input` into a list of [UsageEvents][UsageEvent].
     */
    abstract fun readValues(input: InputStream): List<UsageEvent>

    /**
     * Serialize the given `object` into a string and return it.
     */
    abstract fun serialize(`object`: Any?): String

    /**
     * Serialize the given `object` into the given `stream`.
     */
    abstract fun serialize(`object`: Any?, stream: OutputStream)

    /**
     * Checks if the network is currently available for clients.
     *
     * @return `true` if the network is available and `false` if it isn't.
     */
    protected open fun isNetworkAvailable() = true

    /**
     * Called just before upload begins.
     */
    protected open fun startingUpload() {}

    /**
     * Called right after the upload ends, no matter the result.
     */
    protected open fun finishedUpload() {}

    /* ********************* End method overrides section ********************* */

    private fun deflate(encoded: ByteArray) = FileUtil.deflate(encoded)

    private fun upload(usageEvents: List<UsageEvent>, encodedEvents: ByteArray) {
        // A batching window with no events produces an empty list; no request is sent for it.
        if (usageEvents.isEmpty()) {
            return
        }

        if (isNetworkAvailable()) {
            // create our request
            val request = Request.Builder()
                    .url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), encodedEvents))
                    .build()

            // setup upload start/progress/end
            startingUpload()

            // create a call
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // we've failed, so mark the end of the upload, add these events to the cache, and recycle all events
                    finishedUpload()
                    // Failed batches go to the cache file, so networkBecameAvailable can retry
                    // them later.
                    addToCache(usageEvents)
                    // Events are serialized into the cache before this point, while they still
                    // hold their data.
                    UsageEvent.recycle(usageEvents)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // we've failed or succeeded, so mark the end of the upload and add these events to the cache, if failed
                    finishedUpload()
                    if (!response.isSuccessful()) {
                        addToCache(usageEvents)
                    }
                    // add up how many bytes were transferred over the network
                    val sent = max(0L, (response.request().body()?.contentLength() ?: -1L).toLong())
                    // Lengths that are missing or negative (unknown) count as zero, so
                    // bytesTransferred never goes down.
                    val received = max(0L, (response.body()?.contentLength() ?: -1L).toLong())
                    bytesTransferred.addAndGet(sent + received)

                    // recycle all events
                    UsageEvent.recycle(usageEvents)

                    // close the response body
                    response.body()?.close()
                }
            })
        } else {
            // the network isn't available, so just add the events to the cache and recycle all events
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
        }
    }

    // Callbacks from enqueue run on OkHttp threads while other batches may fail at the same time;
    // the lock keeps their appended lines from interleaving.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // open our cache and serialize all events into the file
        try {
            // Append mode keeps earlier failed batches. Each event is written on its own line,
            // which is the format readValues must parse.
            FileOutputStream(usageCacheFile, true).use { outputStream ->
                for (event in usageEvents) {
                    serialize(event, outputStream)
                    outputStream.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // log that this was serious failure
            logToServer(e, "Missed " + usageEvents.size + " events: " + usageEvents.map { event -> getSimpleString(event) })
        }
    }

    private fun getSimpleString(event: UsageEvent) = event.event_category + "/" + event.event_action

    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> {
        var usageEvents = emptyList<UsageEvent>()
        // With no cache file, the empty list is returned and upload skips it.
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { inputStream ->
                usageEvents = readValues(inputStream).toList()
                // The file is deleted only after readValues returns, so if parsing throws, the
                // cached events stay for the next attempt.
                usageCacheFile.delete()
            }
        }
        return usageEvents
    }

    fun networkBecameAvailable() {
        if (isNetworkAvailable()) {
            // Cached events take the same serialize, deflate and upload path as live batches; if
            // that upload fails, they are written back to the cache.
            Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .map { _ -> getAndEmptyCache() }
                    .map { usageEvents ->
                        // `usageEvents` is the current batch of events, also creating the serialized version
                        val formBody = "data=" + FileUtil.urlEncode(serialize(usageEvents))

                        Pair(usageEvents, deflate(formBody.toByteArray(Charsets.UTF_8)))
                    }
                    .doOnNext { pair -> upload(pair.first, pair.second) }
                    .subscribe(EmptySubscriber())
        }
    }

    companion object {
        /**
         * Batching window for eventBus, in milliseconds.
         */
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isBeta: Boolean, isDebug: Boolean): String {
            // Debug takes precedence over beta: ("5.2", 123, true, true) gives "5.2-123d", ("5.2",
            // 123, true, false) gives "5.2-123b", and neither flag gives "5.2-123".
            return versionName + "-" + versionCode + if (isDebug) "d" else if (isBeta) "b" else ""
        }
    }
}
