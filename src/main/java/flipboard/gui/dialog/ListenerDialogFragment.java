package flipboard.gui.dialog;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * The app's dialog fragments: a {@link DialogListener} told of cancel and dismiss, and shown from
 * any context of an activity.
 */
public abstract class ListenerDialogFragment extends DialogFragment {

    protected DialogListener listener;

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
