package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.support.annotation.StringRes
import android.view.View
import flipboard.toolbox.ObservableHelper

class EducationSheetDialog private constructor(private val activity: Activity) {

    private val dialog: SheetDialog = SheetDialog(activity)
    private val sheetView: EducationSheetView = EducationSheetView(activity)

    /**
     * Passing only a label shows the button and makes it just dismiss the sheet, through the no-op
     * default.
     */
    fun setPrimaryAction(@StringRes labelRes: Int, onPrimaryActionClick: () -> Unit = NoOpPrimaryAction): EducationSheetDialog {
        return bindPrimaryAction(activity.getString(labelRes), onPrimaryActionClick)
    }

    private fun bindPrimaryAction(label: CharSequence, onClick: () -> Unit): EducationSheetDialog {
        sheetView.actionButtonPrimary.visibility = View.VISIBLE
        sheetView.actionButtonPrimary.text = label
        // The sheet is dismissed before the callback runs, so the callback may open another dialog
        // or finish the activity. A dismiss does not fire the cancel listener, so button taps
        // never run the setOnCancelAction callback.
        sheetView.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onClick.invoke()
        }
        return this
    }

    fun setSecondaryAction(@StringRes labelRes: Int, onSecondaryActionClick: () -> Unit = NoOpSecondaryAction): EducationSheetDialog {
        return bindSecondaryAction(activity.getString(labelRes), onSecondaryActionClick)
    }

    private fun bindSecondaryAction(label: CharSequence, onClick: () -> Unit): EducationSheetDialog {
        sheetView.actionButtonSecondary.visibility = View.VISIBLE
        sheetView.actionButtonSecondary.text = label
        sheetView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onClick.invoke()
        }
        return this
    }

    /**
     * Unlike the setters above, this returns nothing, so it cannot be chained.
     */
    fun setPrimaryText(text: CharSequence) {
        sheetView.actionButtonPrimary.text = text
    }

    fun animatePrimaryButton() {
        sheetView.actionButtonPrimary.animateButton()
    }

    /**
     * Runs only when the dialog is cancelled, for example by back or an outside touch. It does not
     * run when a button dismisses the sheet.
     */
    fun setOnCancelAction(onCancel: () -> Unit): EducationSheetDialog {
        dialog.setOnCancelListener(CancelCallbackListener(onCancel))
        return this
    }

    fun show() {
        // Showing a dialog for an activity that is finishing would attach a window to a dying
        // activity, so the call is skipped.
        if (!activity.isFinishing)
            dialog.show()
    }

    companion object DialogFactory {
        /**
         * The description defaults to resource id 0, which is resolved through getOptionalString
         * instead of getString.
         */
        fun create(activity: Activity, @StringRes titleRes: Int, @StringRes descriptionRes: Int = 0, cancelable: Boolean = true, canceledOnTouchOutside: Boolean = false): EducationSheetDialog {
            val title = activity.getString(titleRes)
            val description = ObservableHelper.getOptionalString(activity, descriptionRes)
            return createWithText(activity, title, description, cancelable, canceledOnTouchOutside)
        }

        fun createWithText(activity: Activity, title: CharSequence, description: CharSequence? = null, cancelable: Boolean = true, canceledOnTouchOutside: Boolean = false): EducationSheetDialog {
            val educationDialog = EducationSheetDialog(activity)
            ObservableHelper.setTextOrHide(educationDialog.sheetView.titleTextView, title)
            ObservableHelper.setTextOrHide(educationDialog.sheetView.descriptionTextView, description)
            // The texts are bound before the view becomes the dialog content. Cancel behaviour is
            // applied last, on the dialog itself.
            educationDialog.dialog.setContentView(educationDialog.sheetView)
            educationDialog.dialog.setSheetCancelable(cancelable)
            educationDialog.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            return educationDialog
        }
    }

    /**
     * A shared no-op, so a default action button still dismisses the sheet.
     */
    private object NoOpPrimaryAction : () -> Unit {
        override fun invoke() {
        }
    }

    private object NoOpSecondaryAction : () -> Unit {
        override fun invoke() {
        }
    }

    private class CancelCallbackListener(private val onCancelAction: () -> Unit) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            onCancelAction.invoke()
        }
    }
}
