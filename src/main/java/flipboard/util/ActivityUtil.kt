package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section

object ActivityUtil {
    /** Whether the last sign-in (sign-up screens) was into an account that existed already. */
    @JvmStatic
    var existingUser = false

    /**
     * Home, as a fresh task: nothing of the flow that led here stays below it. The categories picked
     * in first launch are followed first and first launch ends, as the topic picker's completeSelection does.
     */
    @JvmStatic
    fun launchHome(activity: Activity) {
        val picked = FlipboardManager.instance.getFirstRunSections().toList()
        picked.forEachIndexed { i, s -> FlipboardManager.instance.user.addSection(Section(s, s.title), true, i == picked.size - 1, "firstlaunch", null) }
        AccountSignIn.completeLaunch(existingUser, "firstlaunch")
        activity.startActivity(LaunchActivity.createIntent(activity, "firstlaunch").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        activity.finish()
    }
}
