package flipboard.util

import android.content.Context
import android.content.Intent

object LaunchIntents {
    /**
     * The screen a new install starts on: the first-launch cover, which leads to the topic picker.
     */
    @JvmStatic
    fun firstLaunchIntent(context: Context): Intent =
            Intent().setClassName(context, "flipboard.activities.FirstLaunchCoverActivity")
}
