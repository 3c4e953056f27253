/*
 * Entry activity that sets up core services, fixes the screen orientation and sends the user to
 * the right first screen before finishing. On a first launch it follows a Play Store referral
 * stored as JSON in preferences when that parses to a valid lengthen response. Otherwise it opens
 * the first-launch screen with an extra that FirstLaunchCoverActivity reads to wait for the
 * referral itself. Later launches go to the home screen picked by createIntent. Every path ends in
 * finish(), either directly or inside the config loader's callback.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.json.JsonSerializer
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.usage.ShareUsageTracker
import flipboard.usage.UsageTracker
import flipboard.util.LaunchIntents
import flipboard.util.Logger
import flipboard.util.Navigation

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        CoreInitializer.initialize(ctx)
        val intent = intent
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // When this is not the root of its task, it finishes without starting anything and leaves
        // the activities below it as they are. Custom shortcut launches still go on.
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }

        if (fromCustomShortcut) {
            FlipboardManager.instance.recordLaunchSource("app_icon")
        }

        // Phones are locked to portrait unless always_allow_rotation is set; tablets always follow
        // the user's rotation.
        requestedOrientation = if (!FlipboardManager.instance.isTablet() && !FlipboardManager.instance.preferences.getBoolean("always_allow_rotation", false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER
        }

        val launchFrom = getIntent().getStringExtra("launch_from")
        if (launchFrom == "widget") {
            ShareUsageTracker.track(getIntent(), null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch()) {
            val lengthenResponse = FlipboardManager.instance.preferences.getString("key_playstore_flipit_redirect", null)
            var response: LengthenURLResponse? = null
            if (!lengthenResponse.isNullOrBlank()) {
                Logger.main.info("LaunchActivity has a playstore referral")
                response = JsonSerializer.fromJson(lengthenResponse, LengthenURLResponse::class.java)
            }

            // Without a valid stored response, the first launch screen subscribes to the referral itself
            if (!Navigation.isValidLengthenResponse(response)) {
                Logger.main.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                val intent = LaunchIntents.firstLaunchIntent(ctx)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("subscribe_to_play_store_referral", true)
                // Returning here skips the finish() at the end. The activity finishes inside the
                // callback, right after starting the intent.
                if (FlipboardManager.instance.skipsTopicPicker()) {
                    // the category picker reads the server's first-launch config: it opens once that is there
                    return UsageTracker.configLoader.whenLoaded { startActivity(intent); finish() }
                }
                startActivity(intent)
            } else {
                Logger.main.info("LaunchActivity handling flipit referral")
                // The !! relies on isValidLengthenResponse being false for a null response. The
                // stored key is removed after opening so the referral is followed once.
                Navigation.openLengthenResult(ctx, response!!.result, "firstlaunch", null)
                val editor = FlipboardManager.instance.preferences.edit()
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            }
        } else {
            startActivity(createIntent(ctx, "startup"))
        }

        finish()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            var intent: Intent? = null
            // Only HOME_CAROUSEL uses navFrom; every other mode opens TabletTocActivity without
            // it.
            if (FlipboardManager.instance.navigationMode == FlipboardManager.NavigationMode.HOME_CAROUSEL) {
                intent = HomeCarouselActivity.buildIntent(context, navFrom)
            } else {
                intent = TabletTocActivity.createIntent(context)
            }
            return intent
        }
    }
}
