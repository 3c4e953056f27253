/*
 * Turns the lifecycle callbacks that init registers into one stream of events. Each callback
 * pushes an Event into a shared subject, which subscribers read through events. Foreground and
 * background come from a count of started activities, so init must run before any activity starts.
 */
package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Reports the app's activities being resumed and paused, and the app going to the foreground (its
 * first activity started) or the background (its last activity stopped). [init] registers it with
 * the application.
 */
object AppStateHelper {

    sealed class Event(val activity: Activity) {
        class Resumed(activity: Activity) : Event(activity)
        class Paused(activity: Activity) : Event(activity)
        class Foreground(activity: Activity) : Event(activity)
        class Background(activity: Activity) : Event(activity)
    }

    /**
     * Serialized so that callbacks from any thread reach subscribers one at a time. Late
     * subscribers see only later events.
     */
    private val subject = PublishSubject.create<Event>().toSerialized()
    /**
     * Counts activities started but not yet stopped. For example: A starts (1, foreground), B
     * starts (2), A stops (1), B stops (0, background).
     */
    private var startedCount = 0

    @JvmStatic
    val events: Observable<Event> = subject.onBackpressureBuffer()

    @JvmStatic
    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedCount++ == 0) subject.onNext(Event.Foreground(activity))
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedCount == 0) subject.onNext(Event.Background(activity))
            }

            override fun onActivityResumed(activity: Activity) = subject.onNext(Event.Resumed(activity))

            override fun onActivityPaused(activity: Activity) = subject.onNext(Event.Paused(activity))

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
