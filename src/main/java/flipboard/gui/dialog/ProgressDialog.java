package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A dialog fragment showing a spinner and a message while work runs; the caller dismisses it.
 */
public class ProgressDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    private DialogListener listener;

    public void setMessage(int messageRes) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        setArguments(args);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /** Shows the dialog in the activity the context belongs to. */
    public void show(Context context, String tag) {
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        show(((FragmentActivity) context).getSupportFragmentManager(), tag);
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        int messageRes = getArguments() != null ? getArguments().getInt(ARG_MESSAGE) : 0;
        if (messageRes != 0) {
            dialog.setMessage(getText(messageRes));
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
