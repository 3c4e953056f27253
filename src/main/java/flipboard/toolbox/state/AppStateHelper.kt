package flipboard.toolbox.state

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import rx.Observable
import rx.subjects.PublishSubject

/**
 * The app's activity life as events: each resumed activity, and the app coming to the
 * foreground (first activity started) or going to the background (last one stopped).
 */
object AppStateHelper {
    sealed class Event {
        class Resumed(val activity: Activity) : Event()
        class Foreground : Event()
        class Background : Event()
    }

    private val subject = PublishSubject.create<Event>()
    private var started = 0

    /** Starts listening to the app's activities the first time it is read. */
    val events: Observable<Event> by lazy {
        (FlipboardManager.instance.appContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = subject.onNext(Event.Resumed(activity))

            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) subject.onNext(Event.Foreground())
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) subject.onNext(Event.Background())
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        subject.asObservable()
    }
}
