package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.service.FlipboardManager

object LaunchIntents {
    /**
     * The screen a new install starts on: the first-launch cover, which leads to the topic picker,
     * or the category picker where the topic picker is skipped (tablets).
     */
    @JvmStatic
    fun firstLaunchIntent(context: Context): Intent =
            Intent().setClassName(context, if (FlipboardManager.instance.skipsTopicPicker()) "flipboard.activities.FirstLaunchCategoryPickerActivity" else "flipboard.activities.FirstLaunchCoverActivity")
}
