package flipboard.toolbox.events

import android.content.Context
import flipboard.service.FlipboardManager

/** The link the app was installed from (the store's install referrer), as stored at install. */
object ReferralSource {
    const val PREF_INSTALL_REFERRER = "install_referrer"

    @JvmStatic
    fun read(context: Context): String? = FlipboardManager.instance.sharedPrefs.getString(PREF_INSTALL_REFERRER, null)
}
