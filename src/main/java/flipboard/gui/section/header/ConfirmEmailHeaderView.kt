package flipboard.gui.section.header

import flipboard.service.FlipboardManager

/** The "confirm your e-mail address" header of the profile; [requestShow] asks for it at the next profile shown. */
class ConfirmEmailHeaderView {
    companion object {
        @JvmStatic
        fun requestShow() = FlipboardManager.instance.sharedPreferences.edit().putBoolean("show_confirm_email_header", true).apply()
    }
}
