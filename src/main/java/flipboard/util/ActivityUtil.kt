package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.LaunchActivity

object ActivityUtil {
    /** Whether the last sign-in (sign-up screens) was into an account that existed already. */
    @JvmStatic
    var existingUser = false

    /** Home, as a fresh task: nothing of the flow that led here stays below it. */
    @JvmStatic
    fun launchHome(activity: Activity) {
        activity.startActivity(LaunchActivity.createIntent(activity, "firstlaunch").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        activity.finish()
    }
}
