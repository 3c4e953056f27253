package flipboard.service

import android.app.Activity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.toolbox.StringFormatter
import flipboard.util.Navigation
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

    /** The user's account is not complete yet: its sign-in opens, so the flip ([navFrom]) can follow. */
    @JvmStatic
    fun flip(activity: Activity, navFrom: String) = Navigation.onAccountMissing(activity, null, "flipboard", false)

    /**
     * Posting ([action]) in the group [title] ([remoteId]) waits for the user to confirm [email]:
     * a dialog says so.
     */
    @JvmStatic
    fun showConfirmEmail(activity: Activity, remoteId: String?, title: String?, email: String?, action: String, navFrom: String) {
        val dialog = ConfirmDialog()
        dialog.setTitle(R.string.confirm_email_title)
        dialog.setMessage(StringFormatter.format(activity.getString(R.string.confirm_email_message_format), title, email))
        dialog.setPositiveButton(R.string.ok_button)
        dialog.show(activity, "confirm_email")
    }
}
