package flipboard.toolbox.events

import android.content.Context

/**
 * The link the app was installed from (the store's install referrer), as stored in the app's
 * settings under `play_store_referrer`.
 */
object ReferralSource {
    @JvmStatic
    fun read(context: Context): String? =
            context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).getString("play_store_referrer", null)
}
