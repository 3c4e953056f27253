/*
 * Shows the first-launch cover, reports usage events when it is entered and left, and opens
 * TopicPickerActivity when the continue button is tapped. onCreate reads the navigation source and
 * partner id from the intent, and both the enter event in onResume and the exit event on click
 * send them. When the intent asks for it, onCreate also waits for a lengthened referral URL; if
 * that arrives within two seconds, it opens the result and finishes. The reminder is cancelled on
 * each resume and scheduled again on destroy while the app is still in its first launch.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import flipboard.gui.FirstLaunchView
import flipboard.model.LengthenURLResponse
import flipboard.onboarding.OnboardingUtil
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchHelper
import flipboard.util.Logger
import flipboard.util.Navigation
import flipboard.util.ViewUtil

class FirstLaunchCoverActivity : FlipboardActivity() {
    /**
     * Both fields are set from the intent in onCreate and sent unchanged with every usage event
     * this screen submits. They are null when the extra is absent.
     */
    private var navFrom: String? = null
    private var partnerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        immersive = false

        val view = FirstLaunchView(this)
        setContentView(view)
        // Submits a successful exit event and then opens the topic picker; this activity does not
        // call finish here.
        view.continueButton.setOnClickListener {
            val event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
            event[UsageEvent.CommonEventData.type] = "cover"
            event[UsageEvent.CommonEventData.success] = 1
            event[UsageEvent.CommonEventData.method] = UsageEvent.MethodEventData.unknown
            event[UsageEvent.CommonEventData.nav_from] = navFrom
            event[UsageEvent.CommonEventData.partner_id] = partnerId
            event.submit()

            TopicPickerActivity.launch(this)
        }

        // Count how often this screen is resumed
        val appStateEvents = AppStateHelper.events
                .filter { it is AppStateHelper.Event.Resumed && it.activity === this }
                .doOnNext {
                    // The counter is read and then written back one higher, so 3 becomes 4.
                    // onResume reads the same key and reports it as view_count.
                    val count = AppPreferences.preferences().getInt("app_view_count", 0)
                    AppPreferences.preferences().edit().putInt("app_view_count", count + 1).apply()
                }
        ViewUtil.bindTo(appStateEvents, this).subscribe()

        val intent = intent
        // Reports a reminder-driven open, then drops the extra from this Intent object so later
        // reads of it return false.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onOpenedFromReminder()
            intent.removeExtra("extra_from_reminder_notification")
        }
        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            val start = SystemClock.elapsedRealtime()
            val referral = ObservableHelper.observeOnMain(ObservableHelper.subscribeOnBackground(OnboardingUtil.lengthenedUrlObservable))
                    .doOnNext { response: LengthenURLResponse ->
                        val stop = SystemClock.elapsedRealtime()

                        // A late answer is only logged and the cover stays. With start at 10000 ms
                        // and the answer at 12500 ms, the gap is 2500 > 2000, so nothing opens. An
                        // answer at 11500 ms opens the result and finishes.
                        if (stop - start > 2000) {
                            Logger.main.info("FirstLaunchCoverActivity handle timeout")
                        } else {
                            Navigation.openLengthenResult(this, response.result, "firstlaunch", null)
                            FlipboardManager.instance.preferences.edit().remove("play_store_referrer").apply() // followed once
                            finish()
                        }
                    }
                    .doOnError { }
            // a failed lookup (no connection, a server error) leaves the cover as it is
            ViewUtil.bindTo(referral, this).subscribe({ }, { })
        }
    }

    override fun onResume() {
        super.onResume()
        FirstLaunchHelper.showFirstLaunchDialogs(this)

        // Pairs with scheduleReminder in onDestroy: a reminder set when an earlier cover was
        // destroyed is cancelled once the cover is on screen again.
        FirstLaunchReminderReceiver.cancelReminder(this)

        // This is the counter that the resume subscription in onCreate increments. It goes out as
        // view_count on the usage event and as quantity on the analytics event.
        val count = AppPreferences.preferences().getInt("app_view_count", 0)
        val event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        event[UsageEvent.CommonEventData.type] = "cover"
        event[UsageEvent.CommonEventData.method] = UsageEvent.MethodEventData.unknown
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.partner_id] = partnerId
        event[UsageEvent.CommonEventData.view_count] = count
        event.submit()

        val parameters = Bundle()
        parameters.putString("source", navFrom)
        parameters.putInt("quantity", count)
        FlipboardManager.instance.analytics.logEvent("first_launch_cover", parameters)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once isFirstLaunch is false, destroying the cover schedules nothing.
        if (FlipboardManager.instance.isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun getPageName(): String {
        return "firstlaunch_cover"
    }
}
