/*
 * Shows an indeterminate progress spinner as a dialog fragment, with its message taken from a
 * string resource kept in the fragment's arguments, so onCreateDialog finds it again when the
 * fragment is recreated.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * A dialog fragment showing a spinner and a message while work runs; the caller dismisses it.
 */
public class ProgressDialog extends ListenerDialogFragment {

    private static final String ARG_MESSAGE = "message";

    public void setMessage(int messageRes) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        setArguments(args);
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        // getInt gives 0 when no message was set, and then none is shown.
        int messageRes = getArguments() != null ? getArguments().getInt(ARG_MESSAGE) : 0;
        if (messageRes != 0) {
            dialog.setMessage(getText(messageRes));
        }
        return dialog;
    }
}
