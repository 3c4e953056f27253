package flipboard.usage

import android.app.Activity
import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.tracking.TrackingEvent
import flipboard.util.Navigation
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Where usage tracking and the first-launch config are reached: the event bus for app events
 * (e.g. LoginEvent), the tracking of screens and account events, and what FlipboardManager holds
 * for the first launch (its config file, its URL service).
 */
class UsageTracker private constructor() {
    private val bus = SerializedSubject<Any, Any>(PublishSubject.create())

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun events(): Observable<Any> = bus.asObservable()

    /**
     * Sends the usage event of an account event, when tracking is on.
     */
    fun track(event: TrackingEvent) {
        if (enabled.get()) {
            event.toUsageEvent().submit()
        }
        post(event)
    }

    /** Expands short links, as [FlapService.lengthenUrl]; a missing link (no install referral) or one the server doesn't know gives nothing. */
    class UrlService {
        fun lengthenUrl(url: String?): Observable<LengthenURLResponse> =
                if (url.isNullOrBlank()) Observable.empty() else FlipboardManager.instance.flapClient2.lengthenUrl(url).filter { Navigation.isValidLengthenResponse(it) }
    }

    /**
     * Reads the first-launch config (firstLaunch.json) from FlipboardManager's config files.
     */
    class ConfigLoader {
        init {
            // a fresh copy is fetched once in the background, as ServiceConfig does for config.json
            FlipboardManager.instance.loadFile("firstLaunch.json").observe().subscribe({ }, { })
        }

        fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
            val bytes = FlipboardManager.instance.loadFile("firstLaunch.json").bytes ?: return null
            return JsonSerializationWrapper.fromJson(bytes, ConfigFirstLaunch::class.java)
        }

        fun get(): ConfigFirstLaunch? = loadFirstLaunchConfig()

        /** Runs [then] on the main thread once the config is saved: at once, or when the server's copy has come (or failed to). */
        fun whenLoaded(then: () -> Unit) {
            val file = FlipboardManager.instance.loadFile("firstLaunch.json")
            if (file.bytes != null) then() else file.observe().observeOn(AndroidSchedulers.mainThread()).subscribe({ }, { then() }, { then() })
        }
    }

    companion object {
        val instance = UsageTracker()

        /**
         * Usage tracking starts once the user has been through onboarding.
         */
        @JvmField
        val enabled = AtomicBoolean(!FlipboardManager.instance.isFirstLaunch())

        @JvmField
        val configLoader = ConfigLoader()

        @JvmField
        val configFirstLaunch = configLoader

        @JvmField
        val urlService = UrlService()

        @JvmStatic
        fun trackActivityView(activity: Activity, screenName: String) {
            FlipboardManager.instance.crashInfo.lastEnteredScreen = screenName
            if (enabled.get()) {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, screenName)
                        .submit()
            }
        }
    }
}
