/*
 * Each setter writes into the fragment's arguments, which args() creates on first use.
 * onCreateDialog reads those arguments back through text(), which accepts either a string resource
 * id or a char sequence under the same key. The adapter lives only in this instance's field, so a
 * dialog the system recreates has none and falls back to the message. Both buttons report clicks
 * to the inherited listener field, which getCallback and setCallback read and replace.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A dialog fragment with a title, a message (or a list given as an adapter) and up to two buttons.
 * The texts are kept in the fragment's arguments, so a dialog recreated by the system shows them
 * again; the listener is not kept.
 */
public class ConfirmDialog extends ListenerDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    private RecyclerView.Adapter<?> adapter;

    /**
     * Creates and attaches a bundle on first use, so the setters can be called in any order before
     * the dialog is built, each adding one key to the same bundle.
     */
    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public void setTitle(int titleRes) {
        args().putInt(ARG_TITLE, titleRes);
    }

    public void setTitle(CharSequence title) {
        args().putCharSequence(ARG_TITLE, title);
    }

    public void setMessage(int messageRes) {
        args().putInt(ARG_MESSAGE, messageRes);
    }

    public void setMessage(CharSequence message) {
        args().putCharSequence(ARG_MESSAGE, message);
    }

    public void setPositiveButton(int textRes) {
        args().putInt(ARG_POSITIVE, textRes);
    }

    public void setNegativeButton(int textRes) {
        args().putInt(ARG_NEGATIVE, textRes);
    }

    /** Shows the adapter's rows as a list below the title, in place of a message. */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    public DialogListener getCallback() {
        return listener;
    }

    public void setCallback(DialogListener callback) {
        this.listener = callback;
    }

    /**
     * The int and text setters share a key, so the later call wins. For example,
     * setTitle(R.string.x) followed by setTitle("Hi") shows "Hi". A key that was never set yields
     * null.
     */
    private CharSequence text(Bundle args, String key) {
        Object value = args.get(key);
        if (value instanceof Integer) {
            // A resource id of 0 counts as no text. For example, setPositiveButton(0) leaves the
            // dialog without a positive button.
            return (Integer) value != 0 ? getText((Integer) value) : null;
        }
        return (CharSequence) value;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = args();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(text(args, ARG_TITLE));
        // When an adapter is set, the list replaces the message entirely, and any stored message
        // is ignored.
        if (adapter != null) {
            RecyclerView list = new RecyclerView(requireContext());
            list.setLayoutManager(new LinearLayoutManager(requireContext()));
            list.setAdapter(adapter);
            builder.setView(list);
        } else {
            builder.setMessage(text(args, ARG_MESSAGE));
        }
        CharSequence positive = text(args, ARG_POSITIVE);
        // A button is added only when its text resolves to non-null, so an unset or zero button
        // key means that button is absent.
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener may be null, for example after the system recreates the dialog.
                    // The click then does nothing beyond the dialog's own dismissal.
                    if (listener != null) {
                        listener.onPositive(ConfirmDialog.this);
                    }
                }
            });
        }
        CharSequence negative = text(args, ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegative(ConfirmDialog.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
