package flipboard.gui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's alert dialog. Its Builder is the support library's, so titles, messages and buttons
 * are set as there; activities show it with their own dialog handling.
 */
public class FLAlertDialog {

    private FLAlertDialog() {
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
