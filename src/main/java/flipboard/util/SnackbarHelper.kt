package flipboard.util

import android.app.Activity
import android.support.design.widget.Snackbar
import android.view.View

/**
 * Short notices at the bottom of a screen.
 */
object SnackbarHelper {

    /**
     * Shows the text in a snackbar over the view; onDismissed, if given, runs when it goes away.
     */
    @JvmStatic
    fun show(view: View, activity: Activity, textRes: Int, onDismissed: (() -> Unit)?) {
        if (activity.isFinishing) {
            return
        }
        val snackbar = Snackbar.make(view, textRes, Snackbar.LENGTH_LONG)
        if (onDismissed != null) {
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    onDismissed()
                }
            })
        }
        snackbar.show()
    }
}
