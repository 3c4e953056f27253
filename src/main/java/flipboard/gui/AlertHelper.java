package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;


/**
 * Short messages to the user: toasts for results and errors, an alert with an OK button for what
 * the user must read. An instance builds one toast from a string resource.
 */
public class AlertHelper {

    private final Context context;
    private CharSequence text;

    public AlertHelper(Context context) {
        this.context = context;
    }

    public AlertHelper setText(int textRes) {
        text = context.getText(textRes);
        return this;
    }

    public void show() {
        makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public void showError(String message) {
        makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void showSuccess(String message) {
        makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static Toast makeText(Context context, CharSequence message, int duration) {
        return Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context, message, duration);
    }

    public static void show(Context context, String message) {
        makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSuccessToast(Context context, String message) {
        makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context context, String message) {
        makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Activity activity, String message) {
        makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** An alert dialog with the message and an OK button; nothing if the activity is finishing. */
    public static void showAlert(Activity activity, CharSequence message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
