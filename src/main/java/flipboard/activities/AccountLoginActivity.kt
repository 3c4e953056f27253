/*
 * Runs a three-page sign-in and account-creation flow inside one ViewFlipper: a page of single
 * sign-on buttons, an email-or-username and password page, and an account-details page. onCreate
 * reads intent extras into mode flags, hides sign-on buttons that SignInManager does not enable,
 * and wires text watchers and validators that turn the next buttons on and off. The email page is
 * a small state machine over InputState: a server check of the typed value chooses signup or login
 * password entry, and submitting hands the credentials to AccountSignIn. Single sign-on and
 * saved-credential results come back through the LoginListener and SignInResultListener callbacks
 * the activity implements. A success either finishes with a result or moves to the details page,
 * and the "pref_pending_account_details" preference stays set until createAccount completes. The
 * companion builds the launch Intents and passes results back to callers.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindActivityView
import flipboard.gui.contextColor
import flipboard.gui.contextInt
import flipboard.gui.contextString
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.applyNavFrom
import flipboard.tracking.ExistingAccountEvent
import flipboard.tracking.NewAccountEvent
import flipboard.usage.UsageTracker
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.service.ServiceDialogs
import flipboard.service.signin.CredentialSignIn
import flipboard.service.signin.LoginListener
import flipboard.service.signin.SignInManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.observeOnMain as observeMain
import flipboard.toolbox.subscribeOnIo as subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignIn
import flipboard.util.AccountSignIn.UserCredentials
import flipboard.util.ActivityUtil
import flipboard.util.FirstLaunchHelper
import flipboard.util.Navigation
import flipboard.util.bindTo

/**
 * Facilitates account creation, login and sign in.
 *
 * Has three screens:
 * - Buttons for social (SSO) sign-in are page #1.
 * - Email and password (with smartlock support) are page #2.
 * - Account details is page #3.
 */
class AccountLoginActivity : FlipboardActivity(), LoginListener, AccountSignIn.SignInResultListener {
    /**
     * contentLayout and viewFlipper bind the same view id; contentLayout is used only for the
     * slide-in and slide-out translation, viewFlipper for switching pages.
     */
    private val contentLayout: View by bindActivityView(R.id.account_login_viewflipper)
    private val viewFlipper: ViewFlipper by bindActivityView(R.id.account_login_viewflipper)
    /**
     * Assigned in onCreate before any click listener is attached, so every later use sees it
     * initialized.
     */
    private lateinit var loginHelper: SignInManager
    private val buttonsHeaderTextView: TextView by bindActivityView(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindActivityView(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bindActivityView(R.id.account_login_email_button)
    private val googleSsoButton: View by bindActivityView(R.id.account_login_google_button)
    private val facebookSsoButton: View by bindActivityView(R.id.account_login_facebook_button)
    private val twitterSsoButton: View by bindActivityView(R.id.account_login_twitter_button)
    private val samsungSsoButton: View by bindActivityView(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView by bindActivityView(R.id.account_login_tos_and_privacy_policy)
    private val emailHeaderTextView: TextView by bindActivityView(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bindActivityView(R.id.account_login_email_subheader)
    private val usernameOrEmailEditText: FLEditText by bindActivityView(R.id.account_login_username_or_email)
    private val avatarImageView: ImageView by bindActivityView(R.id.account_login_avatar)
    private val fullNameEditText: FLEditText by bindActivityView(R.id.account_login_full_name)
    private val usernameEditText: UsernameEditText by bindActivityView(R.id.account_login_username)
    private val passwordEditText: FLEditText by bindActivityView(R.id.account_login_password)
    private val helpLinkTextView: TextView by bindActivityView(R.id.account_login_help_link)
    private val emailNextButton: IconButton by bindActivityView(R.id.account_login_email_next_button)
    private val detailsNextButton: IconButton by bindActivityView(R.id.account_login_details_next_button)
    /**
     * Assigned in onCreate; its callback runs focusEmptyField so focus returns to the details
     * fields.
     */
    private lateinit var avatarChooserComponent: AvatarChooser

    /**
     * Upper bound used by the full-name length validator.
     */
    private val userFullNameMaxLength: Int by contextInt(R.integer.user_full_name_max_length)
    private val colorWhite: Int by contextColor(R.color.white)
    /**
     * Text color for a disabled next button; colorWhite is used when the button is enabled.
     */
    private val colorWhite30: Int by contextColor(R.color.white_30)
    private val validateErrorRequired: String by contextString(R.string.fl_account_reason_required)
    private val validateErrorInvalidEmail: String by contextString(R.string.fl_account_reason_invalid_email)
    private val validateErrorPasswordLength: String by contextString(R.string.password_minimum_length_info)
    private val validateErrorTooLong: String by contextString(R.string.fl_account_reason_too_long)
    private val loadingTextSigningIn: String by contextString(R.string.signing_in)
    private val loadingTextCreatingAccount: String by contextString(R.string.fl_account_progress_create)


    /** Comes from intent "extra_is_login_only". */
    private var loginOnly = false
    /** Whether the user is in password login mode (vs. signup mode). */
    private var passwordLoginMode = false
    /** Comes from intent "in_first_launch". */
    private var inFirstLaunch = false
    /** Comes from intent "extra_nav_from". */
    private var navFrom = "unknown"
    /**
     * Comes from intent EXTRA_INITIALIZED_FROM_BRIEFING; OR-ed with FlipboardManager.isBoxer and
     * passed to SignInManager.
     */
    private var initializedFromBriefing = false
    /** Comes from intent "briefing_action_type"; -1 if absent. */
    private var briefingActionType = -1
    /**
     * May be null; resetEmailStep then falls back to topic-free header and subheader strings.
     */
    private var briefingTopicName: String? = null
    /** Set once sign in succeeded or account details are pending; skips the exit event in onDestroy. */
    private var pendingAccountDetails = false
    /** Id token from Smart Lock credentials. */
    private var credentialToken: String? = null

    /**
     * Tracks which flipper page is shown and supplies the usage name for page-entered and exit
     * events.
     */
    private var currentScreen = OnboardingStep.BUTTONS
    /**
     * State of the email page; compared against defaultInputState to decide whether a password is
     * being asked for.
     */
    private var currentInputState = InputState.INPUT_EMAIL
    /**
     * The email-entry state, INPUT_EMAIL or INPUT_EMAIL_LOGIN_ONLY depending on loginOnly; set in
     * resetEmailStep.
     */
    private var defaultInputState = InputState.INPUT_EMAIL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showToolbar = false
        setContentView(R.layout.account_login_full_screen)

        loginOnly = intent.getBooleanExtra(EXTRA_IS_LOGIN_ONLY, false)
        // Starts equal to loginOnly; setInputStateValue overwrites it whenever a password state is
        // entered.
        passwordLoginMode = loginOnly
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra(EXTRA_INITIALIZED_FROM_BRIEFING, false)
        // Keeps "unknown" when the extra is absent.
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: navFrom
        // The -1 default selects the else branches of both `when` blocks in resetEmailStep.
        briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        briefingTopicName = intent.getStringExtra("briefing_topic_name")
        tosAndPrivacyTextView.applyNavFrom(navFrom)

        loginHelper = SignInManager(this, initializedFromBriefing || FlipboardManager.instance.isBoxer, this)
        // Each sign-on button whose method SignInManager reports as not enabled is set to GONE, so
        // it takes no space in the layout; the numeric arguments are passed through as given.
        if (!loginHelper.isEnabled(131)) {
            googleSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isFacebookEnabled) {
            facebookSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isTwitterEnabled) {
            twitterSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isEnabled(133, 134)) {
            samsungSsoButton.visibility = View.GONE
        }

        // Starts disabled; updateNextButtons enables it once the input passes validation.
        emailNextButton.isEnabled = false
        // Added before updateNextButtons, so on every edit the state first drops back to the
        // default, and updateNextButtons then judges the input against the default state, which
        // needs only the username or email field.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Reset to the default input state whenever the username or email changes.
                setInputStateValue(defaultInputState)
            }
        })
        // Shared by both fields. In the default state only the username or email field must be
        // valid; in a password state both must be. Example: a valid email with the 5-character
        // password "abcde" leaves the button disabled, because the password validator needs at
        // least 6 characters.
        val updateNextButtons: TextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val enabled = if (currentInputState == defaultInputState) {
                    usernameOrEmailEditText.isValid()
                } else {
                    usernameOrEmailEditText.isValid() && passwordEditText.isValid()
                }
                emailNextButton.isEnabled = enabled
                emailNextButton.setTextColor(if (enabled) colorWhite else colorWhite30)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(updateNextButtons)
        passwordEditText.addTextChangedListener(updateNextButtons)

        detailsNextButton.isEnabled = false
        // One lambda serves both detail fields, so the details button is enabled only when the
        // full name and the username are valid together.
        val updateLoginButtonState = {
            val enabled = fullNameEditText.isValid() && usernameEditText.isValid()
            detailsNextButton.isEnabled = enabled
            detailsNextButton.setTextColor(if (enabled) colorWhite else colorWhite30)
        }
        fullNameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateLoginButtonState()
            }
        })
        // UsernameEditText reports changes through this hook rather than through a TextWatcher.
        usernameEditText.onStateChanged = updateLoginButtonState

        // Validation errors to show if the input is not valid when the next button is tapped.
        usernameOrEmailEditText
                .addValidator(nonEmptyValidator)
                .addValidator(emailValidator)
        // Password must be non-blank and at least 6 characters long.
        passwordEditText
                .addValidator(nonEmptyValidator)
                .addValidator(object : METValidator(validateErrorPasswordLength) {
                    override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length >= 6
                })
        fullNameEditText
                .addValidator(nonEmptyValidator)
                .addValidator(object : METValidator(validateErrorTooLong) {
                    // Example: with a maximum of 50, a 51-character name fails with the too-long
                    // message.
                    override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length <= userFullNameMaxLength
                })
        usernameEditText.allowEmptyInput = true

        // Disable floating hint on username or email field.
        usernameOrEmailEditText.setFloatingLabelText(null)

        // AvatarChooser gets the image view and a callback that moves focus back to the first
        // empty detail field.
        avatarChooserComponent = AvatarChooser(this, avatarImageView) { focusEmptyField() }

        // A logged-in user who still has the pending-details preference set skips the buttons page
        // and goes straight to the details page.
        if (FlipboardManager.instance.currentUser.isLoggedIn &&
                FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)) {
            // User is logged in but hasn't submitted account details.
            pendingAccountDetails = true
            // Both flags are forced to signup mode, because the details page completes account
            // creation.
            loginOnly = false
            passwordLoginMode = false
            // resetEmailStep still runs so the header texts, validators and default input state
            // are set before the details page is shown.
            resetEmailStep()
            showDetailsInput()
        } else {
            resetEmailStep()

            // The page-entered event for the buttons screen is sent only on this path; the details
            // path sends its own enter event from showDetailsInput.
            FirstLaunchHelper.trackPageEntered(inFirstLaunch, currentScreen.usageName, navFrom)
        }

        // The email button first asks for saved credentials; applyUserCredential shows the email
        // page when none are used.
        emailButton.setOnClickListener { requestSmartLockCredentials() }
        // Each sign-on button passes the current mode flags to SignInManager; outcomes come back
        // through this activity's listener callbacks.
        googleSsoButton.setOnClickListener { loginHelper.signIn(AccountSignIn.SignInMethod.google, inFirstLaunch, passwordLoginMode, navFrom) }
        facebookSsoButton.setOnClickListener { loginHelper.signIn(AccountSignIn.SignInMethod.facebook, inFirstLaunch, passwordLoginMode, navFrom) }
        twitterSsoButton.setOnClickListener { loginHelper.signIn(AccountSignIn.SignInMethod.twitter, inFirstLaunch, passwordLoginMode, navFrom) }
        samsungSsoButton.setOnClickListener { loginHelper.signIn(AccountSignIn.SignInMethod.samsung, inFirstLaunch, passwordLoginMode, navFrom) }
        helpLinkTextView.setOnClickListener { openHelpUrl() }
        // One button serves both steps: in the default state it checks the email or username, in a
        // password state it submits.
        emailNextButton.setOnClickListener {
            if (currentInputState == defaultInputState) {
                checkEmailOrUsername()
            } else {
                submitLoginOrSignup()
            }
        }
        detailsNextButton.setOnClickListener { createAccountWithDetails() }
        usernameOrEmailEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // IME "next" or the Enter key runs the check; returning true consumes the event.
                val handled = (actionId == EditorInfo.IME_ACTION_NEXT) || (keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER)
                if (handled) {
                    checkEmailOrUsername()
                }
                return handled
            }
        })
        passwordEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Return an action only if the input is valid. The submit attempt can still fail.
                val handled = ((actionId == EditorInfo.IME_ACTION_DONE) || (keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER)) && passwordEditText.isValid()
                if (handled) {
                    submitLoginOrSignup()
                }
                return handled
            }
        })

        // post defers this until after layout so height is measured; the content starts one full
        // height below its place and slides up over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
        }
    }

    /**
     * Plays the reverse slide and calls the real finish only when the animation ends, so this
     * override returns immediately and callers keep running while the activity is still visible.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Success paths have already sent an exit event with success, so this failure-style exit
        // event is sent only when no sign-in succeeded and no details are pending.
        if (!pendingAccountDetails) {
            FirstLaunchHelper.trackExit(inFirstLaunch, passwordLoginMode, currentScreen.usageName, navFrom, null, false, null, 0)
        }
    }

    override fun onBackPressed() {
        // On the email page, Back first leaves a password state for the default state, and from
        // the default state slides back to the buttons page; on any other page it falls through to
        // the normal Back behavior.
        if (currentScreen == OnboardingStep.EMAIL_INPUT) {
            if (currentInputState != defaultInputState) {
                setInputStateValue(defaultInputState)

                // Select the entire username and email address so it is easy to re-enter a new address.
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                // The animations run in reverse of the forward direction set in
                // applyUserCredential.
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                setCurrentScreen(OnboardingStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    private fun setCurrentScreen(onboardingStep: OnboardingStep) {
        currentScreen = onboardingStep
        // The step's index is used as the flipper child position.
        viewFlipper.displayedChild = onboardingStep.index
    }

    /**
     * Updates the texts, clears the password and its error on every call so no password carries
     * across states, and shows the password field only in non-default states. passwordLoginMode
     * changes only when a password state is entered; the default state keeps the previous value.
     */
    private fun setInputStateValue(inputState: InputState) {
        currentInputState = inputState
        emailHeaderTextView.setText(inputState.headerTextResId)
        emailSubheaderTextView.setText(inputState.subheaderTextResId)
        emailNextButton.setText(inputState.buttonTextResId)
        // Clearing the text also fires updateNextButtons for the password field.
        passwordEditText.text = null
        passwordEditText.error = null
        if (inputState == defaultInputState) {
            passwordEditText.visibility = View.GONE
        } else {
            passwordEditText.visibility = View.VISIBLE
            passwordEditText.requestFocus()
            passwordLoginMode = (inputState == InputState.INPUT_PASSWORD_LOGIN)
        }
        // The help link appears only while logging in to an existing account.
        helpLinkTextView.visibility = if (inputState == InputState.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /** Reset the email input screen to its default state and header text based on context. */
    private fun resetEmailStep() {
        // Header text.
        val topicTitle = briefingTopicName
        // Header by briefing action: 0 and 2 use fixed strings, 1 and 3 include the topic when one
        // is present and otherwise fall back to a generic string. Example: action 1 with topic
        // "Tech" formats read_more_from with "Tech"; action 1 with no topic gives get_more_topics.
        buttonsHeaderTextView.text = when (briefingActionType) {
            0 -> getString(R.string.get_more_topics)
            1 -> {
                if (topicTitle == null) {
                    getString(R.string.get_more_topics)
                } else {
                    StringFormatter.format(getString(R.string.read_more_from), topicTitle)
                }
            }
            2 -> getString(R.string.collect_and_share_stories)
            3 -> {
                if (topicTitle == null) {
                    getString(R.string.show_less_mute_domain)
                } else {
                    StringFormatter.format(getString(R.string.less_like_this_mute_domain), topicTitle)
                }
            }
            else -> getString(R.string.flipboard_app_title)
        }

        // Subheader text.
        buttonsSubheaderTextView.text = when (briefingActionType) {
            // The subheader groups the actions differently from the header: 1 and 2 share the
            // topic-based explanation, while 3 uses a fixed prompt. Example: action 2 with no
            // topic gives get_more_topics_explanation.
            0 -> getString(R.string.get_more_topics_explanation)
            1, 2 -> {
                if (topicTitle == null) {
                    getString(R.string.get_more_topics_explanation)
                } else {
                    StringFormatter.format(getString(R.string.read_more_from_explanation), topicTitle)
                }
            }
            3 -> getString(R.string.create_account_prompt_title)
            else -> getString(R.string.flipboard_tagline)
        }

        // Set screen to the default email input step view and re-add validators.
        usernameOrEmailEditText.setHint(R.string.fl_account_email_label)
        // After reset the validators are added again, this time accepting either an email or a
        // username.
        usernameOrEmailEditText.reset()
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
                .addValidator(emailOrUsernameValidator)
        // loginOnly is read here, so the pending-details path must clear it before calling this
        // method.
        defaultInputState = if (loginOnly) InputState.INPUT_EMAIL_LOGIN_ONLY else InputState.INPUT_EMAIL
        // Entering the default state also hides the password field and the help link.
        setInputStateValue(defaultInputState)

        // Disable floating hint on username or email field.
        usernameOrEmailEditText.setFloatingLabelText(null)
    }

    /**
     * Lazy, so the error string is read on first use in onCreate rather than while the activity is
     * being constructed. Text made only of spaces fails, because isNotBlank is used.
     */
    private val nonEmptyValidator: METValidator by lazy {
        object : METValidator(validateErrorRequired) {
            override fun isValid(text: CharSequence, isEmpty: Boolean) = text.isNotBlank()
        }
    }

    /**
     * Uses the platform email regex; checkEmailOrUsername also uses it to choose which server
     * check to run.
     */
    private val emailValidator: RegexpValidator by lazy {
        RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern())
    }

    private val emailOrUsernameValidator: METValidator by lazy {
        object : METValidator(validateErrorInvalidEmail) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                // Passes when the text is a full email address or matches
                // UsernameEditText.pattern.
                return Patterns.EMAIL_ADDRESS.matcher(text).matches() || UsernameEditText.pattern.matcher(text).matches()
            }
        }
    }

    /**
     * Fills the email page from saved credentials, or clears it when there are none, and clears
     * every field error. It switches to the email page if another page is showing, then either
     * focuses the empty field or runs the check at once.
     */
    private fun applyUserCredential(userCredentials: UserCredentials?) {
        if (userCredentials != null) {
            // The token is later sent with both the login and the signup calls.
            credentialToken = userCredentials.smartLockIdToken
            usernameOrEmailEditText.setText(userCredentials.email)
            passwordEditText.setText(userCredentials.password)
            fullNameEditText.setText(null)
        } else {
            credentialToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        usernameOrEmailEditText.error = null
        passwordEditText.error = null
        fullNameEditText.error = null

        // The page switch and its enter event happen only when the email page is not already
        // showing, so repeated calls do not send duplicate events.
        if (currentScreen != OnboardingStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            setCurrentScreen(OnboardingStep.EMAIL_INPUT)

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, OnboardingStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper.methodForUser)
                    .submit()
        }

        // When an email was prefilled, the check runs immediately so the user lands directly in
        // the right password state.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkEmailOrUsername()
        }
    }

    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        // Called from both the email signup path and the sign-on path once a new account needs its
        // details.
        setCurrentScreen(OnboardingStep.DETAILS_INPUT)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, OnboardingStep.DETAILS_INPUT.usageName)
                .submit()

        focusEmptyField()
    }

    private fun focusEmptyField() {
        // Focus the first field that is empty, otherwise focus the last field.
        val fieldToFocus: FLEditText = if (fullNameEditText.text.isNullOrBlank()) fullNameEditText else usernameEditText
        fieldToFocus.clearFocus()
        fieldToFocus.requestFocus()
    }

    private fun openHelpUrl() {
        Navigation.openUrl(this,
                null,
                FlipboardManager.instance.getProxyUrl(ServiceConfig.get().accountHelpURLString),
                navFrom)
    }

    /**
     * Sends the sign-in start event, then asks SignInManager for saved credentials. If saved
     * credentials are skipped, or the request is not made, the flow continues straight to an empty
     * email page.
     */
    private fun requestSmartLockCredentials() {
        FirstLaunchHelper.trackSignInStart(inFirstLaunch, navFrom, AccountSignIn.SignInMethod.flipboard)
        val credentialListener: CredentialSignIn.CredentialListener = object : CredentialSignIn.CredentialListener {
            override fun onSignInMethod(signInMethod: AccountSignIn.SignInMethod) {
                // The user dismissed the saved-credential prompt; only an error event is sent, and
                // the current page stays.
                AccountSignIn.trackSignInError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, passwordLoginMode)
            }

            override fun onCredential(userCredentials: UserCredentials) {
                // Sign in with the saved credential.
                showProgress(true)
                // This activity is the result listener, so success and failure reach
                // onSignInResult and onSignInError, which dismiss this progress dialog.
                AccountSignIn.signInWithUserCredentials(userCredentials, true, this@AccountLoginActivity)
            }

            override fun onCredentialFailed(userCredentials: UserCredentials?) {
                // When the saved credential cannot be used directly, its values, or blanks if
                // null, are placed on the email page.
                applyUserCredential(userCredentials)
            }
        }
        if (FlipboardManager.skipSavedCredentials || !loginHelper.requestCredentials(passwordLoginMode, 128, 130, credentialListener)) {
            // Continue without saved credentials.
            applyUserCredential(null)
        }
    }

    /**
     * Shows progress on the button, then asks the server about the typed value. An email-shaped
     * value goes to checkEmail, anything else to checkUsernameAvailability. The filter drops a
     * reply if the field changed while the request was running, so an old reply cannot switch the
     * state; doOnTerminate hides the progress on completion or error either way.
     */
    private fun checkEmailOrUsername() {
        emailNextButton.showProgress(null)
        val input = usernameOrEmailEditText.text.toString()
        if (emailValidator.isValid(input, false)) {
            FlipboardManager.instance.flapClient.client.checkEmail(input)
                    .subscribeIo()
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeMain()
                    .doOnNext {
                        // A valid email leads to signup only when signup is allowed. With
                        // loginOnly it falls through to the error-code test, and an email whose
                        // response has errorcode 3109 goes to password login; any other response
                        // shows the invalid-email error.
                        if (!loginOnly && it.valid) {
                            // Account available for this email address; enter password for sign up.
                            setInputStateValue(InputState.INPUT_PASSWORD_SIGNUP)
                        } else if (it.errorcode == 3109) {
                            setInputStateValue(InputState.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        }
                    }
                    .doOnTerminate { emailNextButton.hideProgress() }
                    .subscribe(SimpleSubscriber<CheckEmailResponse>())
        } else {
            FlipboardManager.instance.flapClient.client.checkUsernameAvailability(input)
                    .subscribeIo()
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeMain()
                    .doOnNext {
                        // An available username has no account behind it and there is no signup by
                        // username, so it is rejected; a taken username goes to password login.
                        if (it.available) {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        } else {
                            setInputStateValue(InputState.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doOnTerminate { emailNextButton.hideProgress() }
                    .subscribe(SimpleSubscriber<CheckUsernameResponse>())
        }
    }

    private fun submitLoginOrSignup() {
        // With no network a dialog is shown, an error is tracked and nothing is submitted.
        if (FirstLaunchHelper.showNoNetworkDialog(this)) {
            AccountSignIn.trackSignInError(UsageEvent.EventDataType.no_network.name, AccountSignIn.SignInMethod.flipboard, passwordLoginMode)
            return
        }

        // Returns without submitting while the next button is not clickable.
        if (!emailNextButton.isClickable) {
            return
        }
        emailNextButton.showProgress(if (passwordLoginMode) loadingTextSigningIn else loadingTextCreatingAccount)
        // The username or email is trimmed, but the password is sent exactly as typed.
        val username = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        // A local listener, separate from the activity's own: it keeps progress on the next button
        // instead of a dialog, and for a new account it waits for saveCredentials before showing
        // the details page.
        val signInResultListener = object : AccountSignIn.SignInResultListener {
            override fun onSignInResult(signInMethod: AccountSignIn.SignInMethod, isExistingUser: Boolean, userCredentials: UserCredentials?) {
                // Set first so onDestroy does not send a second, failure-style exit event.
                pendingAccountDetails = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, OnboardingStep.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                FirstLaunchHelper.trackExit(inFirstLaunch, passwordLoginMode, currentScreen.usageName, navFrom, signInMethod, isExistingUser, userCredentials, 1)

                // Only signup mode records existingUser here, while the sign-on path in
                // onSignInResult always does.
                if (!passwordLoginMode) {
                    ActivityUtil.existingUser = isExistingUser
                }
                // The follow-up runs inside the saveCredentials callback. An existing user
                // finishes with true; a new user gets the pending-details preference set and moves
                // to the details page.
                loginHelper.saveCredentials(userCredentials, 129) {
                    if (isExistingUser) {
                        finishWithLoginResult(true)
                    } else {
                        // Collect user data to complete account creation.
                        FlipboardManager.instance.sharedPreferences.edit().apply {
                            putBoolean("pref_pending_account_details", true)
                            apply()
                        }
                        showDetailsInput()
                        emailNextButton.hideProgress()
                    }
                }
            }

            override fun onSignInError(errorMessage: String?) {
                emailNextButton.hideProgress()
                // passwordLoginMode picks the dialog style: login failures get the dialog with a
                // help button, signup failures the generic create-account dialog.
                showLoginErrorDialog(passwordLoginMode, errorMessage)
            }
        }
        // Login passes the credential token and true; signup passes null as its third argument
        // along with the same token.
        if (passwordLoginMode) {
            // Sign in to a flipboard account with a username or email and password (login).
            AccountSignIn.signInWithCredentials(username, password, credentialToken, true, signInResultListener)
        } else {
            // Create a new Flipboard account with username or email and password (sign up).
            AccountSignIn.signInWithPassword(username, password, null, credentialToken, signInResultListener)
        }
    }

    /**
     * Sends the trimmed full name, the optional avatar URL and the untrimmed username to
     * createAccount. Both completion and error finish with a new-account result, but only
     * completion clears the pending-details preference, so after an error a logged-in user
     * reopening this activity is taken to the details page again.
     */
    private fun createAccountWithDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val profileImageUrl: String? = avatarChooserComponent.photoUrl
        val username = usernameEditText.text.toString()
        FlipboardManager.instance.createAccount(fullName, profileImageUrl, null, username)
                .observeMain()
                .bindTo(this)
                .subscribe(object : SimpleSubscriber<UserInfo>() {
                    override fun onCompleted() {
                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, OnboardingStep.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        FlipboardManager.instance.sharedPreferences.edit {
                            putBoolean("pref_pending_account_details", false)
                        }
                        finishWithLoginResult(false)
                    }

                    override fun onError(e: Throwable) {
                        finishWithLoginResult(false)
                    }
                })
    }

    /**
     * Must be called to handle the result to the activity result hook inside SignInManager
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SignInManager needs the results of the sign-in screens it started; without this call
        // sign-on flows never report back.
        loginHelper.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onSignInWithToken(serviceId: String, token: String, secret: String?, username: String?) {
        showProgress(true)
        // loginOnly is passed through; the outcome arrives at onSignInResult or onSignInError.
        AccountSignIn.signInWithSsoToken(serviceId, token, secret, username, loginOnly, this)
    }

    override fun onSignInFailed(serviceId: String, errorMessage: String?, errorType: String?) {
        // The service id is mapped to a sign-in method for tracking, then the shared error handler
        // shows the dialog.
        AccountSignIn.trackSignInError(errorType, AccountSignIn.toSignInMethod(serviceId), passwordLoginMode)
        onSignInError(errorMessage)
    }

    override fun onSignInCancelled(signInMethod: AccountSignIn.SignInMethod) {
        // A cancelled sign-on is only tracked; the buttons page stays as it is.
        AccountSignIn.trackSignInError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, passwordLoginMode)
    }

    /**
     * Handles sign-on and saved-credential successes. An existing user finishes with true; a new
     * user gets the full name prefilled from the account, the pending-details preference set, and
     * the details page.
     */
    override fun onSignInResult(signInMethod: AccountSignIn.SignInMethod, isExistingUser: Boolean, userCredentials: UserCredentials?) {
        pendingAccountDetails = true
        FirstLaunchHelper.trackExit(inFirstLaunch, passwordLoginMode, currentScreen.usageName, navFrom, signInMethod, isExistingUser, userCredentials, 1)
        ActivityUtil.existingUser = isExistingUser
        dismissProgressDialog()
        if (isExistingUser) {
            finishWithLoginResult(true)
        } else {
            // Prefill the full name from the Flipboard account.
            fullNameEditText.setText(FlipboardManager.instance.currentUser.getAccount("flipboard")?.name)
            FlipboardManager.instance.sharedPreferences.edit {
                putBoolean("pref_pending_account_details", true)
            }
            showDetailsInput()
        }
    }

    override fun onSignInError(errorMessage: String?) {
        dismissProgressDialog()
        // Always passes true, so every failure from these paths uses the alert dialog with a help
        // button.
        showLoginErrorDialog(true, errorMessage)
    }

    private fun showProgress(showSigningIn: Boolean) {
        // The dialog cannot be cancelled, so it stays until onSignInResult or onSignInError
        // dismisses it.
        progressDialog()
                .setMessage(if (showSigningIn) R.string.signing_in else R.string.fl_account_progress_create)
                .setCancelable(false)
                .show()
    }

    private fun showLoginErrorDialog(disableSsoButtons: Boolean, errorMessage: String?) {
        // A null or blank message is replaced with the generic try-again text.
        val loginFailedMessage = if (errorMessage.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            errorMessage
        }
        if (disableSsoButtons) {
            FLAlertDialog.Builder(this)
                    .apply {
                        setTitle(getString(R.string.generic_login_err_title))
                        setPositiveButton(R.string.ok_button, null)
                        setNegativeButton(R.string.help_button) { _, _ ->
                            Navigation.openUrl(this@AccountLoginActivity, null, FlipboardManager.instance.getProxyUrl(ServiceConfig.get().accountHelpURLString), navFrom)
                        }
                        setMessage(loginFailedMessage)
                    }
                    .also { showDialog(it) }
        } else {
            ServiceDialogs.show(this,
                    getString(R.string.createaccount_failed_title),
                    loginFailedMessage,
                    false)
        }
    }

    private fun finishWithLoginResult(loggedIntoExistingAccount: Boolean) {
        // The result is set before finish, so it is already in place when the closing animation
        // ends.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, loggedIntoExistingAccount))
        UsageTracker.instance.track(if (loggedIntoExistingAccount) ExistingAccountEvent() else NewAccountEvent())
        // finish only starts the closing animation, so the optional follow-ups below still run
        // right away.
        finish()

        // Set by startFromBriefing; loginFromBriefingForResult leaves it unset and calls
        // completeLaunch itself instead.
        if (intent.getBooleanExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, false)) {
            AccountSignIn.completeLaunch(loggedIntoExistingAccount, navFrom)
        }
        if (intent.getBooleanExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, false)) {
            // NEW_TASK together with CLEAR_TASK replaces the whole task stack with LaunchActivity.
            startActivity(LaunchActivity.createIntent(this, "firstlaunch").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    override fun getPageName() = "account_login"

    companion object AccountLoginLauncher {
        /** Whether the activity is opened for login only. */
        private const val EXTRA_IS_LOGIN_ONLY = "extra_is_login_only"
        /** If true, [AccountSignIn.completeLaunch] is called upon logging in or creating an account. */
        private const val EXTRA_SETUP_ACCOUNT_AFTER_LOGIN = "extra_setup_account_after_login"
        /** If true, LaunchActivity is launched after a user logs in or creates an account. */
        private const val EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN = "extra_launch_main_activity_after_login"
        /**
         * Result extra that loginFromBriefingForResult reads back from the returned data.
         */
        private const val EXTRA_LOGGED_INTO_EXISTING_ACCOUNT = "logged_into_existing_account"
        private const val EXTRA_INITIALIZED_FROM_BRIEFING = "extra_initialized_from_briefing"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        /**
         * Build an Intent to launch AccountLoginActivity.
         * @param context  The context.
         * @param loginOnly  Whether or not the activity can be used to create an account (false) or just log in (true).
         * @param inFirstLaunch  Whether or not the user is in first launch mode.
         * @param navFrom  The origin of the action (used in UI text and usage events).
         * @param initializedFromBriefing  Whether the login was started from the briefing.
         */
        fun buildIntent(context: Context, loginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String?, initializedFromBriefing: Boolean = false): Intent {
            // The briefing extras and the after-login flags are not set here; callers add them as
            // needed.
            return Intent(context, AccountLoginActivity::class.java).apply {
                putExtra(EXTRA_IS_LOGIN_ONLY, loginOnly)
                putExtra("in_first_launch", inFirstLaunch)
                putExtra(EXTRA_INITIALIZED_FROM_BRIEFING, initializedFromBriefing)
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
        }

        /**
         * Start account onboarding in first launch without waiting for the result.
         * @param loginOnly  Whether or not the activity can be used to create an account (false) or just log in (true).
         * @param inFirstLaunch  Whether or not the user is in first launch mode.
         * @param navFrom  The origin of the action (used in UI text and usage events).
         * @param action  The type of action if initiated from a briefing card
         */
        @JvmStatic
        fun startFromBriefing(context: Context, loginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: TypedMessage) {
            // Sets both after-login flags, so finishWithLoginResult completes the launch and
            // restarts LaunchActivity on its own, since no result is awaited.
            context.startActivity(buildIntent(context, loginOnly, inFirstLaunch, navFrom).apply {
                putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, true)
                putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
                putExtra("briefing_action_type", action.actionType)
                putExtra("briefing_topic_name", action.topicName)
            })
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Begin account onboarding from the given context after a login is required.
         * @param loginOnly  Whether or not the activity can be used to create an account (false) or just log in (true).
         * @param inFirstLaunch  Whether or not the user is in first launch mode.
         * @param navFrom  The originating action (used in UI text and usage events).
         * @param requestCode  The request code for the login result.
         */
        @JvmStatic
        fun loginForResult(
                activity: FlipboardActivity,
                loginOnly: Boolean,
                inFirstLaunch: Boolean,
                navFrom: String?,
                requestCode: Int,
                initializedFromBriefing: Boolean,
                handleLoginResult: (resultCode: Int, data: Intent?) -> Unit
        ) {
            // The raw result code and data are passed straight to the caller's callback.
            activity.startActivityWithListener(
                    buildIntent(activity, loginOnly, inFirstLaunch, navFrom, initializedFromBriefing),
                    requestCode,
                    object : FlipboardActivity.ActivityResultListener {
                        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                            handleLoginResult(resultCode, data)
                        }
                    }
            )
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Begin account onboarding from the given context after a login is required and completes the call back.
         * @param navFrom  The originating action (used in UI text and usage events).
         * @param action  The type of action if initiated from a briefing card
         * @param onResult  Called upon success or failure.
         */
        @JvmStatic
        fun loginFromBriefingForResult(activity: FlipboardActivity, navFrom: String, action: TypedMessage, onResult: (isLoggedIn: Boolean) -> Unit) {
            // Starts with signup allowed and no first-launch mode, and adds the briefing extras
            // that pick the header texts. The fixed request code is passed as given.
            activity.startActivityWithListener(
                    buildIntent(activity, false, false, navFrom)
                            .apply {
                                putExtra("briefing_action_type", action.actionType)
                                putExtra("briefing_topic_name", action.topicName)
                            },
                    2421,
                    object : FlipboardActivity.ActivityResultListener {
                        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                            // Any result other than RESULT_OK, including a Back press that never
                            // sets a result, or no logged-in user, reports false.
                            if (resultCode != Activity.RESULT_OK || !FlipboardManager.instance.currentUser.isLoggedIn) {
                                onResult(false)
                            } else {
                                // Missing data or a missing extra counts as a new account.
                                val loggedIntoExistingAccount = (data != null) && data.getBooleanExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, false)
                                AccountSignIn.completeLaunch(loggedIntoExistingAccount, navFrom)
                                onResult(true)
                            }
                        }
                    })
            activity.overridePendingTransition(0, 0)
        }
    }
}
