/*
 * Runs the change-password screen: both password fields are validated on every edit, and the
 * submit button is enabled only while both pass. A button click or the keyboard's done or enter
 * action sends both passwords through the flap API on an IO thread and handles the reply on the
 * main thread. Success updates the stored credential when the credential helper exists, then
 * finishes the activity. Failure shows a toast and ends the button's progress state.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.signin.CredentialSignIn
import flipboard.service.signin.GooglePlusSignIn
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber

class ChangePasswordController(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override fun getTitle() = activity.getString(R.string.change_password)
    override fun getPageName() = "update_password"
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(
            R.layout.update_password, null)
    private val existingPasswordField: FLEditText = contentView.findViewById(
            R.id.update_password_existing)
    private val newPasswordField: FLEditText = contentView.findViewById(
            R.id.update_password_new)
    private val submitButton: IconButton = contentView.findViewById(
            R.id.update_password_button)
    private val disabledBackgroundColor = ObservableHelper.getColor(activity, R.color.gray_medium)
    private val enabledBackgroundColor = ObservableHelper.getColor(activity, R.color.brand_red)
    private val enabledTextColor = ObservableHelper.getColor(activity, R.color.white)
    private val disabledTextColor = ObservableHelper.getColor(activity, R.color.white_30)
    /**
     * Null when GooglePlusSignIn reports it is unavailable; a successful change then skips the
     * credential update, and activity results are ignored.
     */
    private val accountController: CredentialSignIn? = if (GooglePlusSignIn.isAvailable(activity)) {
        CredentialSignIn(activity)
    } else null

    init {
        // One validator instance is shared by both fields; it fails blank or whitespace-only text,
        // so "   " is rejected.
        val reasonValidator = object : METValidator(activity.getString(R.string.fl_account_reason_required)) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.isNotBlank()
            }
        }
        existingPasswordField.addValidator(reasonValidator)
        newPasswordField
                .addValidator(reasonValidator)
                .addValidator(object : METValidator(activity.getString(R.string.password_minimum_length_info)) {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        return text.length >= 6
                    }
                })
        // A single watcher serves both fields, so editing either one re-evaluates the button from
        // both fields' validate() results.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitButton(
                        existingPasswordField.validate() && newPasswordField.validate())
            }
        }
        existingPasswordField.addTextChangedListener(watcher)
        newPasswordField.addTextChangedListener(watcher)

        // Accepts the IME done action or an enter key event, and submits only when both fields
        // validate. Returning false leaves the action unconsumed: for example, done with a
        // 5-character new password does nothing here.
        val listener = TextView.OnEditorActionListener { _, actionId, event ->
            val success = (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                    && existingPasswordField.validate() && newPasswordField.validate()
            if (success) {
                submitPasswordChange()
            }
            success
        }
        existingPasswordField.setOnEditorActionListener(listener)
        newPasswordField.setOnEditorActionListener(listener)

        submitButton.setOnClickListener { submitPasswordChange() }
        updateSubmitButton(false)
    }

    private fun updateSubmitButton(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.backgroundTintColor = enabledBackgroundColor
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.backgroundTintColor = disabledBackgroundColor
        }
    }

    private fun submitPasswordChange() {
        // Button clicks and editor actions both reach this check, so a non-clickable button also
        // blocks keyboard submission.
        if (!submitButton.isClickable) {
            return
        }
        submitButton.showProgress(activity.getString(R.string.updating_account))
        // The new password is read once and carried into handleResponse, so the credential saved
        // later matches what was sent even if the field changes while the request runs.
        val newPassword = newPasswordField.text.toString()
        val request = FlipboardManager.instance.flapClient2.api
                .changePassword(existingPasswordField.text.toString(), newPassword)
        // Subscribed on the IO scheduler and observed on main, so handleResponse and handleError
        // update views on the main thread.
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(request))
                .doOnNext { handleResponse(it, newPassword) }
                .doOnError { handleError(it) }
                .subscribe(EmptySubscriber())
    }

    private fun handleResponse(response: FlipboardBaseResponse, newPassword: String) {
        if (response.success) {
            AndroidUtil.hideSoftKeyboard(activity)
            val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
            // The credential step needs both a screen name on the flipboard account and a
            // credential helper; otherwise the activity finishes at once.
            if (account?.screenName != null && accountController != null) {
                accountController.deleteCredential(account.screenName) { deleted ->
                    val username = if (deleted) {
                        account.screenName
                    } else {
                        account.email
                    }
                    // The activity finishes only from the save callback, so it stays open until
                    // saving reports back.
                    accountController.saveCredential(activity, username, newPassword, 129) {
                        activity.finish()
                    }
                }
            } else {
                activity.finish()
            }
        } else {
            // Message precedence is the offline text first, then the server's errormessage, then
            // the generic failure title when that is null or blank. For example, with the network
            // up and errormessage "  ", the generic title is shown.
            var errorMessage = response.errormessage
            if (!FlipboardManager.instance.networkManager2.isNetworkAvailable()) {
                errorMessage = activity.getString(R.string.network_not_available)
            } else if (errorMessage == null || errorMessage.isBlank()) {
                errorMessage = activity.getString(R.string.updateaccount_failed_title)
            }
            activity.toaster.show(errorMessage)
            submitButton.hideProgress()
        }
    }

    /**
     * A thrown error carries no server message, so only the offline or generic text can be shown.
     */
    private fun handleError(e: Throwable) {
        // Errors reset the button and show the offline message or the generic failure title.
        val errorMessage = if (!FlipboardManager.instance.networkManager2.isNetworkAvailable()) {
            activity.getString(R.string.network_not_available)
        } else {
            activity.getString(R.string.updateaccount_failed_title)
        }
        activity.toaster.show(errorMessage)
        submitButton.hideProgress()
    }

    override fun getContentView() = contentView

    /**
     * Results reach the credential helper only when it exists; without one they are dropped.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        accountController?.handleActivityResult(requestCode, resultCode, data)
    }
}
