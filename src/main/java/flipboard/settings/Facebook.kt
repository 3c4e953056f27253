package flipboard.settings

import flipboard.service.AppPreferences

/**
 * The user's Facebook sharing settings.
 */
object Facebook {
    /**
     * Whether likes of the app's own items are also shared to the user's Facebook account.
     */
    @JvmStatic
    val implicit_share_facebook: Boolean
        get() = AppPreferences.globalSharedPrefs.getBoolean("implicit_share_facebook", false)
}
