/*
 * Supplies the app-specific values a generic usage uploader needs and keeps the session id stamped
 * on usage events. Most overridden properties read live from the FlipboardManager singleton and
 * preferences on each access, so they follow later changes. Construction registers the object as
 * the shared instance and starts a session at once and then daily from a timer. It also hooks
 * network-available events into the base class. Events are written and read as JSON,
 * sendToFirebase is handed to the base class as a callback that logs an event to Firebase
 * Analytics, and crashes are queued through reportCrash.
 */
package flipboard.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import flipboard.app.LocaleHelper
import flipboard.experiments.ExperimentManager
import flipboard.io.NetworkAvailableEvent
import flipboard.json.JsonSerializationWrapper
import flipboard.json.JsonStreamUtil
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.logToServer
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient

class FlipboardUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient, { FlipboardUsageManager.sendToFirebase(it) }, { t, ex -> logToServer(t, ex) }) {
    override val sessionId: String? get() = _sessionId
    // Written only by startSession, which runs on the timer's thread as well as the constructor's.
    private var _sessionId: String? = null
    override val productType: UsageEvent.ProductType get() = if (FlipboardManager.instance.isBoxer) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
    override val udid: String get() = FlipboardManager.instance.udid
    override val userId: Long get() = FlipboardManager.instance.user.uid.toLong()
    override fun getVersion(): String = appVersion
    override val appMode: String get() = FlipboardManager.instance.flapApi.appMode
    override val activatedVersion: String get() = FlipboardManager.instance.installedVersion
    override val runningExperiments: String get() = ExperimentManager.getAllExperiments()
    // Yields true or null, never false, so an absent or false preference gives null.
    override val fromBriefing: Boolean? get() = if (FlipboardManager.instance.sharedPreferences.getBoolean("from_briefing", false)) true else null
    override val referringCampaign: String? get() = FlipboardManager.instance.sharedPreferences.getString("campaign", null)
    override val isChina: Boolean get() = false
    override val contentGuideEdition: String? get() = FlipboardManager.instance.currentEdition?.locale ?: LocaleHelper.contentGuideLocale
    override val usageUrl: String get() = ServiceConfig.getConfig().usageV2Host
    override val networkOperatorName: String get() = (FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    override val network: String get() = FlipboardManager.instance.networkManager2.currentNetwork()

    // Built once, on the first getVersion call, from a fixed name and code pair: one pair when
    // isBoxer is true, the other otherwise.
    private val appVersion: String by lazy {
        val appVersionName = if (FlipboardManager.instance.isBoxer) "3.1.0" else "4.2.7"
        val appVersionCode = if (FlipboardManager.instance.isBoxer) 3070 else 4559
        UsageManager.constructAppVersionString(appVersionName, appVersionCode, false, false)
    }

    init {
        // Assigned before anything else so reportCrash, which reaches this object through
        // instance, works from here on.
        FlipboardUsageManager.instance = this

        // start new session every 24 hours if app is in memory at specific time
        val c = Calendar.getInstance()
        // The delay ignores seconds and subtracts one extra minute: created at 10:15:20 it is 24h
        // minus 10h16m, so 13h44m, and the first run comes at 23:59:20, then every 24 hours.
        val delay = DateUtils.DAY_IN_MILLIS - (c.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + c.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS)
        val timer = Timer("usage")
        timer.schedule(object : TimerTask() {
            override fun run() {
                startSession()
            }
        }, delay, DateUtils.DAY_IN_MILLIS)
        startSession()

        // Register observers.
        val cm = FlipboardManager.instance.networkManager2
        // Only NetworkAvailableEvent, no other network event, calls the base class's
        // networkBecameAvailable.
        cm.events()
                .filter { event -> event is NetworkAvailableEvent }
                .subscribe { networkBecameAvailable() }
    }

    /**
     * Starts a new session by incrementing the launch count and creating a new session id.
     */
    fun startSession() {
        val pref = FlipboardManager.instance.sharedPreferences
        // Both counters persist across runs; apply writes them asynchronously, and the new id uses
        // the value read before the write plus one.
        val launchCount = pref.getInt("launchCount", 0)
        val currentVersionLaunchCount = pref.getInt("currentVersionLaunchCount", 0)
        pref.edit()
                .putInt("launchCount", launchCount + 1)
                .putInt("currentVersionLaunchCount", currentVersionLaunchCount + 1)
                .apply()
        val sessionNumber = launchCount + 1
        val c = Calendar.getInstance()
        // Two-digit year, three-digit day of year and the last two digits of the session number,
        // so year yy, day 45 and session 142 give yy-045-42.
        val sessionId = StringFormatter.format("%02d-%03d-%02d",
                c.get(Calendar.YEAR) % 100,
                c.get(Calendar.DAY_OF_YEAR),
                sessionNumber % 100)
        _sessionId = sessionId
    }

    // Without a connection, or before the server's config has named the usage host, batches go to
    // the cache and are sent on the next NetworkAvailableEvent or when the server's config arrives.
    override fun isNetworkAvailable() = FlipboardManager.instance.networkManager2.isNetworkAvailable && ServiceConfig.getConfig().usageV2Host != null

    // Uses the network manager's shared active-request counter; each startingUpload needs a
    // matching finishedUpload to bring it back down.
    override fun startingUpload() {
        FlipboardManager.instance.networkManager2.activeRequestCount().incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.networkManager2.activeRequestCount().decrementAndGet()
    }

    override fun serialize(usageEvent: Any?): String = JsonSerializationWrapper.toJson(usageEvent)

    override fun serialize(usageEvent: Any?, outputStream: OutputStream) {
        JsonSerializationWrapper.toJson(usageEvent, outputStream)
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        // Parses the stream as UsageEvent records and lists them; in each event_data map 3.0 turns
        // into 3L, while 2.5 stays a Double and non-Double values are left alone.
        val struct = JsonSerializationWrapper.parseStream(inputStream, UsageEvent::class.java)
        // JSON reads every number of event_data as a decimal: whole ones are made whole again, as they were sent
        return JsonStreamUtil.toList(struct).onEach { e -> e.event_data.entries.forEach { d -> (d.value as? Double)?.takeIf { it % 1 == 0.0 }?.let { d.setValue(it.toLong()) } } }
    }

    companion object {
        lateinit var instance: FlipboardUsageManager

        /**
         * Queues a crash_report event built from the last section, item, source URL and screen in
         * crashInfo, with the exception class name as type and the thread name as target_id. Needs
         * a constructed manager, since reading the lateinit instance earlier throws
         * UninitializedPropertyAccessException.
         */
        fun reportCrash(thread: Thread, ex: Throwable) {
            val u = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)
            instance.addToCache(listOf(u))
        }

        fun sendToFirebase(event: UsageEvent) {
            val analytics = FlipboardManager.instance.firebaseAnalytics2
            // The event name joins category and action with an underscore, such as
            // general_crash_report.
            val action = "${event.event_category}_${event.event_action}"
            val b = Bundle()
            for ((key, value) in event.event_data) {
                // Each value keeps its Bundle type when it is an Int, Long, String, Float or
                // Double; anything else is stored as its toString text.
                when (value) {
                    is Int -> b.putInt(key, value)
                    is Long -> b.putLong(key, value)
                    is String -> b.putString(key, value)
                    is Float -> b.putFloat(key, value)
                    is Double -> b.putDouble(key, value)
                    else -> b.putString(key, value.toString())
                }
            }
            analytics.logEvent(action, b)
        }
    }
}
