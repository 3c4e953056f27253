/*
 * Builds an alert dialog holding one text field from settings stored by the setters, which
 * onCreateDialog reads, so they must be set before the dialog is created. There the field gets its
 * input type, limits, validators and starting text, and is wrapped in a padded frame. Buttons are
 * added with no click handler, and onStart then puts its own handlers on them, so a tap reports to
 * the DialogListener instead of closing the dialog; with no listener, a tap only dismisses it.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.FLEditText;

/**
 * A dialog with a title and one text field. Its buttons do not close it by themselves: the
 * listener decides (for example, only once the text is valid).
 */
public class EditTextDialog extends ListenerDialogFragment {

    /**
     * A resource id of 0 leaves the dialog without a title, or without that button.
     */
    private int titleRes;
    private int positiveRes;
    private int negativeRes;
    private int inputTypeFlags;
    /**
     * Only a value above 0 sets a limit; without a limit the counter is not shown even when asked
     * for.
     */
    private int maxLength;
    /**
     * 0 or less keeps the field's own line count.
     */
    private int maxLines;
    private boolean showCharacterCount;
    private boolean dismissOnTouchOutside = true;
    private CharSequence text;
    /**
     * Copied into the field when the dialog is created; validators added later do not reach that
     * field.
     */
    private final List<METValidator> validators = new ArrayList<>();
    /**
     * Null until onCreateDialog runs.
     */
    private MaterialEditText editText;

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setPositiveButton(int textRes) {
        positiveRes = textRes;
    }

    public void setNegativeButton(int textRes) {
        negativeRes = textRes;
    }

    /** Flags of InputType's text class, such as TYPE_TEXT_FLAG_CAP_WORDS. */
    public void setInputType(int inputTypeFlags) {
        this.inputTypeFlags = inputTypeFlags;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /** Shows "n / max length" under the field. */
    public void setShowCharacterCount(boolean showCharacterCount) {
        this.showCharacterCount = showCharacterCount;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void addValidator(METValidator validator) {
        validators.add(validator);
    }

    public void setDismissOnTouchOutside(boolean dismissOnTouchOutside) {
        this.dismissOnTouchOutside = dismissOnTouchOutside;
    }

    /** The field, once the dialog is shown. */
    public MaterialEditText editText() {
        return editText;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        editText = new FLEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | inputTypeFlags);
        if (maxLength > 0) {
            // The length filter cuts input at the limit: with 40, pasting 50 characters into an
            // empty field keeps the first 40.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            if (showCharacterCount) {
                editText.setMaxCharacters(maxLength);
            }
        }
        if (maxLines > 0) {
            editText.setMaxLines(maxLines);
        }
        for (METValidator validator : validators) {
            editText.addValidator(validator);
        }
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the starting text.
            editText.setSelection(editText.getText().length());
        }
        FrameLayout frame = new FrameLayout(context);
        // 20 dp in pixels: at density 2 the frame gets 40 px at the sides, 20 px on top and none
        // below.
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(frame);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (positiveRes != 0) {
            // A null handler here still lets the dialog close on a tap, until onStart replaces the
            // click handler.
            builder.setPositiveButton(positiveRes, null);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, null);
        }
        AlertDialog dialog = builder.create();
        // A touch outside cancels through the fragment's onCancel, which tells the listener.
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        // Set here, after the dialog is shown, so a tap does not close it by itself.
        View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener the dialog stays open; the listener must call dismiss
                    // itself, such as after checking the text.
                    if (listener != null) {
                        listener.onPositive(EditTextDialog.this);
                    } else {
                        dismiss();
                    }
                }
            });
        }
        View negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the positive button.
                    if (listener != null) {
                        listener.onNegative(EditTextDialog.this);
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }
}
