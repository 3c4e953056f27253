/*
 * Hooks app-wide activity lifecycle events into the Adjust SDK once CoreInitializer registers it
 * on the Application.
 */
package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Forwards activity resume and pause events to the Adjust SDK.
 */
class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

    /**
     * The remaining lifecycle events need no tracking, so these overrides stay empty to satisfy
     * the interface.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}
