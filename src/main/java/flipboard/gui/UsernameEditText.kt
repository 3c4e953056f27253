/*
 * Validates a username field on every edit and shows the result as colored helper text. Each text
 * change runs validate synchronously and fires onStateChanged. Input that fully matches the 3–15
 * character rule is then debounced and sent to the server availability check. A response that
 * still matches the current text is stored in lastResponse, and validate runs again, so the
 * verdict depends on both the text and the last response. isValid returns the cached result of the
 * latest validate call.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import flipboard.app.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {
    companion object {
        /**
         * Returns the 1–15 character pattern, so "ab" matches it even though validate rejects it
         * as too short.
         */
        val pattern: Pattern
            get() = shortUsernamePattern

        // Requires between 3 and 15 characters
        private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")

        // Accepts between 1 and 15 characters
        private val shortUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * matches() must cover the whole input, so "ab cd" fails on the space.
         */
        private fun matchesUsername(input: CharSequence): Boolean =
                !input.isBlank() && usernamePattern.matcher(input).matches()
    }

    private val colorGray by viewColor(R.color.gray_light)
    private val colorRed by viewColor(R.color.brand_red)

    private var lastResponse: CheckUsernameResponse? = null

    /**
     * Revalidating in the setter switches the helper text between "required" and "optional"
     * without waiting for a text change.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    /**
     * Invoked after validate runs from the text stream, from the allowEmptyInput setter and from
     * each server response.
     */
    var onStateChanged: () -> Unit = {}

    /**
     * Starts true, so isValid reports valid before any validation has run.
     */
    private var lastValid = true

    /**
     * Runs validators and sets [lastValid] to the result. Implementations are expected to modify the EditText according
     * to the state of the input.

     * @return true if the user input is valid, false otherwise.
     */
    override fun validate(): Boolean {
        val currentText = text.toString()
        val checkResponse = lastResponse
        val valid = when {
            // The signed-in account's own username is accepted before any other rule, with no
            // server check.
            currentText == FlipboardManager.instance.currentUser.getAccount("flipboard")?.username -> {
                setHelperStatus(true, R.string.fl_account_username_status_current)
                true
            }
            currentText.isEmpty() -> {
                if (!allowEmptyInput) {
                    setHelperStatus(false, R.string.fl_account_reason_required)
                    false
                } else {
                    setHelperStatus(true, R.string.optional)
                    true
                }
            }
            // Length checks come before the regex so the message is specific: "ab" reports too
            // short, not invalid characters.
            currentText.length < 3 -> {
                setHelperStatus(false, R.string.fl_account_reason_too_short)
                false
            }
            currentText.length > 15 -> {
                setHelperStatus(false, R.string.fl_account_reason_too_long)
                false
            }
            !matchesUsername(currentText) -> {
                setHelperStatus(false, R.string.fl_account_reason_invalid_characters)
                false
            }
            // Only a response for exactly this text decides. The !! holds because a null
            // checkResponse gives a null username, which never equals the non-null currentText.
            currentText == checkResponse?.username -> {
                if (!checkResponse!!.available) {
                    setHelperStatus(false, R.string.fl_account_reason_taken)
                    false
                } else {
                    setHelperStatus(true, R.string.fl_account_username_status_available)
                    true
                }
            }
            else -> {
                // No response yet for this text, so it counts as valid with a "checking" status
                // while the request is pending.
                setHelperStatus(true, R.string.fl_account_username_status_checking)
                true
            }
        }
        lastValid = valid
        return valid
    }

    override fun isValid(): Boolean {
        return lastValid
    }

    private fun setHelperStatus(valid: Boolean, status: Int) {
        setHelperText(context.getString(status))
        setHelperTextColor(if (valid) colorGray else colorRed)
    }

    /**
     * Used as the stream filter, so only text that passes the full 3–15 character rule reaches the
     * debounce and the network.
     */
    private object InputValidator : rx.functions.Func1<CharSequence, Boolean> {
        override fun call(input: CharSequence): Boolean = matchesUsername(input)
    }

    /**
     * Runs the request on IO and drops responses whose username no longer equals the current text.
     * It switches to the main thread before touching lastResponse and the view. Errors become an
     * empty completion, so the constructor's flatMap never receives an error.
     */
    private fun checkUsername(input: CharSequence): rx.Observable<CheckUsernameResponse> {
        val param = input.toString()
        return FlipboardManager.instance.flapClient.api.checkUsernameAvailability(param)
                .subscribeOnIo()
                .filter(rx.functions.Func1<CheckUsernameResponse, Boolean> { checkUsernameResponse ->
                    // Check if this is a response for the current text
                    text.toString() == checkUsernameResponse.username
                })
                .observeOnMain()
                .doOnNext(rx.functions.Action1<CheckUsernameResponse> { checkUsernameResponse ->
                    if (checkUsernameResponse.success) {
                        // Unsuccessful responses are not stored, but validate still reruns with
                        // the previous lastResponse.
                        this@UsernameEditText.lastResponse = checkUsernameResponse
                    }
                    validate()
                    onStateChanged()
                })
                .onErrorResumeNext(rx.Observable.empty<CheckUsernameResponse>())
    }

    constructor(context: Context) : super(context) {
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
        // Every emission is validated at once. The server check fires only after 500 ms without
        // further valid edits.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this)
                .doOnNext(rx.functions.Action1<CharSequence> { validate(); onStateChanged() })
                .filter(InputValidator)
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { input -> checkUsername(input) }
                .subscribe(EmptySubscriber<CheckUsernameResponse>())
    }

    /**
     * Same pipeline as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this)
                .doOnNext(rx.functions.Action1<CharSequence> { validate(); onStateChanged() })
                .filter(InputValidator)
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { input -> checkUsername(input) }
                .subscribe(EmptySubscriber<CheckUsernameResponse>())
    }

    /**
     * Same pipeline as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, i: Int) : super(context, attrs, i) {
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this)
                .doOnNext(rx.functions.Action1<CharSequence> { validate(); onStateChanged() })
                .filter(InputValidator)
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { input -> checkUsername(input) }
                .subscribe(EmptySubscriber<CheckUsernameResponse>())
    }
}
