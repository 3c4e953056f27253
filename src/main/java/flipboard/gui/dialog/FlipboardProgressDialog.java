package flipboard.gui.dialog;

import android.content.Context;

/**
 * A plain progress dialog with a message and a spinner, shown and dismissed by the activity that
 * owns it.
 */
@SuppressWarnings("deprecation")
public class FlipboardProgressDialog extends android.app.ProgressDialog {

    public FlipboardProgressDialog(Context context, CharSequence message) {
        super(context);
        setIndeterminate(true);
        setMessage(message);
    }

    public FlipboardProgressDialog(Context context, int messageRes) {
        this(context, context.getText(messageRes));
    }
}
