package flipboard.service

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the screen that came to the front last, for work that has to run on the screen the user sees.
 */
object ActivityLifecycleHelper {

    private var resumed: WeakReference<Activity>? = null

    /** The screen resumed last, while it is still alive. */
    val resumedActivity: Activity?
        get() = resumed?.get()?.takeUnless { it.isFinishing }

    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
