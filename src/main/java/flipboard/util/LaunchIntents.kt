package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.FirstLaunchCoverActivity

/** Intents of the app's entry screens. */
object LaunchIntents {
    /** The first-launch flow: the cover, then the topic picker and the account screen. */
    @JvmStatic
    fun firstLaunchIntent(context: Context): Intent = Intent(context, FirstLaunchCoverActivity::class.java)
}
