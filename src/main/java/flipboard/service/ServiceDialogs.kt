package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialog

/** Alerts about a service's account. */
object ServiceDialogs {
    /** An alert with an OK button; [finishOnDismiss] ends the screen when it closes. */
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String?, message: String?, finishOnDismiss: Boolean) {
        val builder = FLAlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, null)
        if (finishOnDismiss) {
            builder.setOnDismissListener { activity.finish() }
        }
        activity.showManagedDialog(builder.create())
    }
}
