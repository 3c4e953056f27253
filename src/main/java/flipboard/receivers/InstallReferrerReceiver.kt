package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Keeps the link the store hands over when the app is installed from one (its install-referrer
 * broadcast, extra `referrer`) where ReferralSource reads it, so the first launch opens what it links to.
 */
class InstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putString("play_store_referrer", intent.getStringExtra("referrer")).apply()
    }
}
