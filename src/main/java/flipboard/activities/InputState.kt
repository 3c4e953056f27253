package flipboard.activities

import flipboard.app.R

/**
 * The states of the account screen's e-mail page: entering the e-mail or username (for sign-up,
 * or log-in only), then the password to log in or to sign up.
 */
enum class InputState(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int) {
    INPUT_EMAIL(R.string.account_login_email_header, R.string.account_login_email_subheader, R.string.next_button),
    INPUT_EMAIL_LOGIN_ONLY(R.string.account_login_email_login_header, R.string.account_login_email_login_subheader, R.string.next_button),
    INPUT_PASSWORD_LOGIN(R.string.account_login_password_login_header, R.string.account_login_password_login_subheader, R.string.account_login_login_button),
    INPUT_PASSWORD_SIGNUP(R.string.account_login_password_signup_header, R.string.account_login_password_signup_subheader, R.string.account_login_signup_button)
}
