/*
 * Lets the signed-in user edit their account's name, username, bio and avatar, and switch the
 * profile between private and public. onCreate binds the views and fills them from the "flipboard"
 * account. It also wires validators and watchers so that updateSubmitEnabled keeps the update
 * button enabled only while all three text fields pass validation. The privacy switch asks for
 * confirmation and sends its own request at once, flipping the switch back on cancel or failure.
 * The other fields are sent together by submitUpdate through FlipboardManager.updateAccount; on
 * success its listener writes the values into the local account, broadcasts them and finishes with
 * RESULT_OK, and otherwise it shows an error toast.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindActivityView
import flipboard.gui.contextInt
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.dialog.FlipboardProgressDialog
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.EventListener
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.Navigation
import flipboard.util.UriUtil

class UpdateAccountActivity : FlipboardActivity() {

    private val nameEditText: MaterialEditText                     by bindActivityView(R.id.update_account_name_edittext)
    private val usernameEditText: UsernameEditText                 by bindActivityView(R.id.update_account_edit_username)
    private val bioEditText: MaterialEditText                      by bindActivityView(R.id.update_account_edit_bio)
    private val privateToggleSwitch: CompoundButton                by bindActivityView(R.id.update_account_toggle_private)
    private val changePasswordButton: TextView                     by bindActivityView(R.id.update_account_password)
    private val actionBarButton: TextView                     by bindActivityView(R.id.update_button)

    /**
     * Length limits read from integer resources; the name validator rejects longer text, and the
     * bio validator does the same.
     */
    private val userFullNameMaxLength: Int by contextInt(R.integer.user_full_name_max_length)
    private val userBioMaxLength: Int by contextInt(R.integer.user_bio_max_length)

    /**
     * Assigned in onCreate only after the account is known to exist; submitUpdate reads its
     * photoUrl.
     */
    private lateinit var avatarChooserComponent: AvatarChooser

    override fun getScreenName() = "account_update"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If super.onCreate left the activity finishing, nothing is inflated or wired.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.updateaccount)

        // This fires on every checked change, including the initial isChecked assignment below and
        // the toggle() calls that undo a choice. confirmPrivacyChange returns early when the new
        // state equals the stored privateProfile, which keeps those changes from reopening the
        // dialog.
        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            confirmPrivacyChange(isChecked)
        }
        changePasswordButton.setOnClickListener {
            GenericActivity.start(this, 0)
        }

        actionBarButton.setOnClickListener{ _ -> submitUpdate()}
        // Tapping anywhere on the container row flips the switch, which then goes through the same
        // listener.
        findViewById<View>(R.id.update_account_toggle_private_container).setOnClickListener { privateToggleSwitch.toggle() }

        // Without a "flipboard" account there is nothing to edit, so the activity finishes and
        // Navigation.onAccountMissing takes over before any field is filled.
        val account = FlipboardManager.instance.getUser().getAccount("flipboard")
        if (account == null) {
            finish()
            Navigation.onAccountMissing(null, null, "flipboard", true)
            return
        }

        avatarChooserComponent = AvatarChooser(this, findViewById(R.id.update_account_avatar) as ImageView)

        nameEditText.setText(account.name)
        // Each edit re-runs updateSubmitEnabled, which validates all three fields, so the button
        // follows the current text.
        nameEditText.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitEnabled()
            }
        })
        // Sets errorMessage before returning false so the field shows why it failed. Empty text
        // reports the required reason and too-long text the length reason; with a limit of 40, a
        // 41-character name fails.
        nameEditText.addValidator(object: METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                if (text.isEmpty()) {
                    errorMessage = getString(R.string.fl_account_reason_required)
                    return false
                }
                if (text.length > userFullNameMaxLength) {
                    errorMessage = getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })

        usernameEditText.setText(account.getUsername())
        // The username field reports its own validity changes through this callback instead of a
        // text watcher.
        usernameEditText.onStateChanged = { updateSubmitEnabled() }

        bioEditText.setText(account.getProfile().description)
        bioEditText.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitEnabled()
            }
        })
        // The bio may be empty; only its length is checked, and the validator keeps the empty
        // error message it was built with.
        bioEditText.addValidator(object: METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length <= userBioMaxLength
            }
        })

        // Shows the stored privacy state; because it equals the stored value, the listener's call
        // returns without a dialog.
        privateToggleSwitch.isChecked = FlipboardManager.instance.getUser().privateProfile

        findViewById<View>(R.id.update_account_more).setOnClickListener { Navigation.openWebPage(this@UpdateAccountActivity, null, FlipboardManager.instance.getProxyUrl(ServiceConfig.getSettings().getAccountHelpURLString()),
                "profile") }
    }

    private fun confirmPrivacyChange(shouldBePrivate: Boolean) {
        if (FlipboardManager.instance.getUser().privateProfile == shouldBePrivate) {
            return
        }

        // Only the wording differs between the two directions; the request sent is the same call
        // with the requested flag.
        var alertTitle: Int
        var alertMessage: Int
        var buttonText: Int
        if (shouldBePrivate) {
            alertTitle = R.string.private_account_confirm_alert_title
            alertMessage = R.string.private_account_confirm_alert_message
            buttonText = R.string.private_account_confirm_button
        } else {
            alertTitle = R.string.public_account_confirm_alert_title
            alertMessage = R.string.public_account_confirm_alert_message
            buttonText = R.string.ok_button
        }

        val b = FLAlertDialog.Builder(this)
        b.setTitle(alertTitle)
        b.setMessage(alertMessage)
        // The privacy request runs in the background and its result arrives on the main thread.
        // The switch already shows the new state, so success only updates the stored user.
        b.setPositiveButton(buttonText, DialogInterface.OnClickListener { _, _ ->
            val o = FlipboardManager.instance.getApi().client.updateUserProfilePrivacy(shouldBePrivate)
            ObservableHelper.observeOnMain(ObservableHelper.subscribeOnBackground(o)).subscribe(object: EmptySubscriber<UserInfo>() {
                override fun onNext(userInfo: UserInfo) {
                    if (userInfo.success) {
                        // Stores the privacy value the server returned, not the one requested, and
                        // saves the user.
                        FlipboardManager.instance.getUser().privateProfile = userInfo.privateProfile
                        FlipboardManager.instance.getUser().save()
                    } else {
                        revertToggle()
                    }
                }

                override fun onError(e: Throwable) {
                    revertToggle()
                }

                // Flips the switch back. Because the stored privateProfile is unchanged, the
                // listener call this causes returns early.
                private fun revertToggle() {
                    privateToggleSwitch.toggle()
                    getToastHelper().showError(getString(R.string.generic_social_error_message_generic))
                }
            })
        })
        // Both the negative button and cancelling the dialog undo the switch, so it always ends
        // matching the stored state.
        b.setNegativeButton(R.string.cancel_button, DialogInterface.OnClickListener { _, _ -> privateToggleSwitch.toggle() })
        b.setOnCancelListener(DialogInterface.OnCancelListener { dialog -> privateToggleSwitch.toggle() })
        b.show()
    }

    private fun submitUpdate() {
        // Ignores the tap while FlipboardManager reports itself busy, so no second progress dialog
        // or request starts.
        if (FlipboardManager.instance.isBusy()) {
            return
        }

        // Values are trimmed and captured once here, so the success branch writes locally exactly
        // what was sent.
        val fullName = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()

        val avatar = avatarChooserComponent.photoUrl
        val dialogBuilder = FlipboardProgressDialog(this, R.string.updating_account)
        // Cancelling only dismisses the progress dialog; nothing here stops the request, and its
        // listener still runs afterwards.
        dialogBuilder.setOnCancelListener(DialogInterface.OnCancelListener { dismissManagedDialog(it) })
        showManagedDialog(dialogBuilder)

        val l = object: EventListener<FlipboardManager, FlipboardManager.AccountResult, Any>{
            override fun onEvent(manager: FlipboardManager, value: FlipboardManager.AccountResult?, extra: Any?) {
                // All handling is posted to the UI thread because it dismisses dialogs, shows
                // toasts and finishes the activity.
                runOnUiThread{
                    value?.let {
                        when (value) {
                            FlipboardManager.AccountResult.SUCCEEDED -> {
                                // The local account is changed only on success, and only if it
                                // still exists, using the same trimmed values and avatar URL that
                                // were sent.
                                val account = FlipboardManager.instance.getUser().getAccount("flipboard")
                                if (account != null) {
                                    account.setUsername(username)
                                    account.setName(fullName)
                                    account.getProfile().description = bio
                                    account.setAvatarUrl(avatar)
                                }

                                dismissManagedDialog(dialogBuilder)

                                // One intent serves both as a broadcast, which only receivers
                                // holding the given permission get, and as the result data
                                // returned to the caller.
                                val intent = Intent("flipboard.app.broadcast.SYNC_USER_UPDATE")
                                intent.putExtra("name", fullName)
                                intent.putExtra("profile", avatar)

                                FlipboardManager.instance.getAppContext().sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER")
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                                applyExitTransition()
                                return@runOnUiThread
                            }
                            else -> {}
                        }
                    }

                    // Every non-success result, including a null value, reaches this point. Being
                    // offline outranks any server text, and the String extra is shown only for
                    // FAILED_WITH_MESSAGE. For example, FAILED_WITH_MESSAGE with a String extra
                    // shows that string while online, but network_not_available while offline.
                    var message: String? = extra as? String
                    dismissManagedDialog(dialogBuilder)
                    if (!FlipboardManager.instance.getNetworkManager().isConnected()) {
                        message = getString(R.string.network_not_available)
                    } else if (message == null || value != FlipboardManager.AccountResult.FAILED_WITH_MESSAGE) {
                        message = getString(R.string.updateaccount_failed_title)
                    }
                    getToastHelper().showError(message)
                }
            }
        }
        FlipboardManager.instance.updateAccount(fullName, bio, avatar, username, l)
    }

    fun updateSubmitEnabled() {
        // MaterialEditText.validate() runs the validators added in onCreate, and all three checks
        // must pass for the button to be enabled.
        val enabled = nameEditText.validate() && usernameEditText.isValid() && bioEditText.validate()
        actionBarButton.isEnabled = enabled
        // The text color mirrors the enabled state, white when enabled and light gray otherwise.
        actionBarButton.setTextColor(ObservableHelper.getColor(this, if (enabled) R.color.text_white else R.color.text_lightgray))
    }
}
