/*
 * An Rx action that dismisses its progress dialog when called, for example when a stream
 * terminates.
 */
package flipboard.gui

import flipboard.gui.dialog.ProgressDialog
import rx.functions.Action0

internal class ProgressDismisser(private val dialog: ProgressDialog) : Action0 {

    override fun call() {
        dialog.dismiss()
    }
}
