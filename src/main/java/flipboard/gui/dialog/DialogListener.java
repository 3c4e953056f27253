package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks of the app's dialog fragments (ConfirmDialog, ProgressDialog, EditTextDialog). Every
 * method does nothing by default, so a caller overrides only the events it needs.
 */
public class DialogListener {

    /** The positive (confirm) button was tapped; the dialog dismisses itself afterwards. */
    public void onPositive(DialogFragment dialog) {
    }

    /** The negative button was tapped; the dialog dismisses itself afterwards. */
    public void onNegative(DialogFragment dialog) {
    }

    /** The dialog was cancelled by back or a touch outside. */
    public void onCancel(DialogFragment dialog) {
    }

    /** The dialog went away, for whatever reason. */
    public void onDismiss(DialogFragment dialog) {
    }
}
