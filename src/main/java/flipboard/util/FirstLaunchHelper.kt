/*
 * Runs the onboarding flow's first-launch dialogs, adds the default sections from the first-launch
 * config, and builds firstlaunch usage events. showFirstLaunchDialogs shows at most one one-time
 * notice, taken first from an intent extra and then from a shared-preference flag, and then hands
 * off to runAfterDelay. runAfterDelay waits, then shows the incompatible-screen warning, which
 * isWarningDue rate-limits through timestamps kept in shared preferences. The tracking methods all
 * fill the method field the same way: "continue" flows report unknown, and other flows ask
 * methodForUser.
 */
package flipboard.util

import android.support.v4.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.usage.UsageTracker
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Helper methods for the onboarding flow.
 */
object FirstLaunchHelper {

    /**
     * Set once the delayed check is scheduled, so later calls do nothing; it is cleared again only
     * when the delay ends while the activity is not resumed, which lets the next call try again.
     */
    private var firstLaunchShown: Boolean = false

    /**
     * Shows the first launch dialogs if needed.
     */
    @JvmStatic
    fun showFirstLaunchDialogs(activity: FlipboardActivity) {
        val intent = activity.intent

        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed before the dialog shows, so a later call on the same intent
            // falls through to the other branches.
            intent.removeExtra("extra_show_invite_dialog")
            val dialog = ConfirmDialog()
            dialog.setTitle(R.string.first_launch_required_title)
            dialog.setMessage(R.string.first_launch_required_message)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.setCancelable(false)
            dialog.setCallback(object : DialogListener() {
                override fun onDismiss(dialog: DialogFragment) {
                    // The follow-up check waits until this dialog is dismissed; a shorter delay is
                    // used here than in the no-dialog branch.
                    runAfterDelay(activity, 300)
                }
            })
            dialog.show(activity.supportFragmentManager, "account_required")
        } else if (FlipboardManager.instance.sharedPrefs.getBoolean("show_firstlaunch_smartlink_message", false)) {
            val prefs = FlipboardManager.instance.sharedPrefs
            val editor = prefs.edit()
            // Clearing the flag makes the smartlink notice a one-time message.
            editor.remove("show_firstlaunch_smartlink_message")
            editor.apply()
            val dialog = ConfirmDialog()
            dialog.setTitle(R.string.first_launch_get_started_button)
            dialog.setMessage(R.string.first_launch_after_smartlink_message)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.setCancelable(false)
            dialog.setCallback(object : DialogListener() {
                override fun onDismiss(dialog: DialogFragment) {
                    runAfterDelay(activity, 300)
                }
            })
            dialog.show(activity.supportFragmentManager, "smartlink_message")
        } else {
            runAfterDelay(activity, 1500)
        }
    }

    private fun runAfterDelay(activity: FlipboardActivity, delay: Long) {
        if (firstLaunchShown) {
            return
        }
        firstLaunchShown = true
        FlipboardManager.instance.runDelayed(delay) {
            // The delay can end after the user has left; resetting the flag lets a later
            // showFirstLaunchDialogs schedule the check again.
            if (!activity.isResumed) {
                firstLaunchShown = false
            } else {
                if (!FlipboardManager.instance.isScreenSupported) {
                    if (isWarningDue("compat")) {
                        val dialog = ConfirmDialog()
                        dialog.setPositiveButton(R.string.ok_button)
                        dialog.setMessage(R.string.incompatible_device)
                        dialog.show(activity.supportFragmentManager, "incompatible")
                    }
                }
            }
        }
    }

    /**
     * Two cooldowns are checked: one week per id (604,800,000 ms) and one day across all ids
     * (86,400,000 ms, via "warned_last"). A stored 0 means never warned. For example, if "compat"
     * was warned 3 days ago this returns false. If only some other id was warned 2 hours ago, it
     * also returns false. When due, both timestamps are set to now before returning true.
     */
    private fun isWarningDue(id: String): Boolean {
        val now = System.currentTimeMillis()
        val date = FlipboardManager.instance.sharedPrefs.getLong("warned_$id", 0L)
        if (date > 0 && now < date + 7 * 24 * 60 * 60 * 1000L) {
            // wait for a week
            return false
        }
        val lastDate = FlipboardManager.instance.sharedPrefs.getLong("warned_last", 0L)
        if (lastDate > 0 && now < lastDate + 24 * 60 * 60 * 1000L) {
            // wait for a day
            return false
        }
        // due!
        val editor = FlipboardManager.instance.sharedPrefs.edit()
        editor.putLong("warned_last", now)
        editor.putLong("warned_$id", now)
        editor.apply()
        return true
    }

    /**
     * @return true if we don't have a network connection and we showed the dialog
     */
    fun showNoNetworkDialog(activity: FlipboardActivity): Boolean {
        // Returns false without any UI when connected, so callers can use the result to decide
        // whether to go on.
        if (!FlipboardManager.instance.networkManager2.isConnected) {
            val dialog = ConfirmDialog()
            dialog.setTitle(R.string.network_not_available)
            dialog.setMessage(R.string.audio_error_message_check_internet_connection)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.show(activity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    /**
     * Add the default sections.
     */
    fun addDefaultSections() {
        val launch = UsageTracker.configFirstLaunch.get()
        // A missing config or a null section list adds nothing.
        if (launch != null) {
            val firstRunSections = launch.TopicPickerDefaultSections
            if (firstRunSections != null) {
                val userSessionManager = FlipboardManager.instance.currentUser
                val size = firstRunSections.size
                for ((index, defaultSection) in firstRunSections.withIndex()) {
                    val section = Section(defaultSection, defaultSection.title)
                    // Sections are added in config order, and the fourth argument is true only for
                    // the final one: with 3 sections, only index 2 passes true.
                    userSessionManager.addSection(section, -2, true, index == size - 1, "firstlaunch", null)
                }
            }
        }
    }

    fun trackSignInStart(isContinueMethod: Boolean, navFrom: String, signInMethod: AccountSignIn.SignInMethod) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.nav_from, if (isContinueMethod) "continue" else navFrom)
        // In "continue" flows, nav_from and method are fixed to "continue" and unknown, whatever
        // navFrom and the user state are.
        event.set(UsageEvent.CommonEventData.method, if (isContinueMethod) UsageEvent.MethodEventData.unknown else methodForUser)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        event.submit()
    }

    fun trackPageEntered(isContinueMethod: Boolean, page: String, navFrom: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.nav_from, if (isContinueMethod) "continue" else navFrom)
        event.set(UsageEvent.CommonEventData.method, if (isContinueMethod) UsageEvent.MethodEventData.unknown else methodForUser)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        event.set(UsageEvent.CommonEventData.url, page)
        // Unlike the other tracking methods, this one submits with true.
        event.submit(true)
    }

    fun trackExit(isContinueMethod: Boolean, didSignIn: Boolean, page: String, navFrom: String, method: AccountSignIn.SignInMethod?, hasFlipboardAccount: Boolean, credential: AccountSignIn.UserCredentials?, success: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.nav_from, if (isContinueMethod) "continue" else navFrom)
        // A success of 0 keeps the same method rule as the other events. Any other value reports
        // new_user or existing_user, based on hasFlipboardAccount.
        val methodData = when (success) {
            0 -> if (isContinueMethod) UsageEvent.MethodEventData.unknown else methodForUser
            else -> if (hasFlipboardAccount) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
        }
        event.set(UsageEvent.CommonEventData.method, methodData)
        event.set(UsageEvent.CommonEventData.target_id, method)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        event.set(UsageEvent.CommonEventData.success, success)
        // Smart Lock details are added only when success is exactly 1 and the credential carries a
        // Smart Lock id.
        if (success == 1 &&
                credential != null &&
                credential.hasSmartLockId) {
            event.set(UsageEvent.CommonEventData.partner_id, "smartlock")
            event.set(UsageEvent.CommonEventData.item_type, if (credential.savedCredential)
                "saved_credential"
            else
                "sign_in_hint")
        }
        event.set(UsageEvent.CommonEventData.url, page)
        event.submit()

        // The Adjust event fires only for a success of 1 when didSignIn is false.
        if (!didSignIn && success == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    fun createEvent(action: UsageEvent.EventAction): UsageEvent {
        val onboardingState = OnboardingPrefs.getOnboardingState()
        val event = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        // An onboarding state of 2 forces new_user, and a state of 3 switches nav_from to
        // "home_carousel"; every other state falls back to methodForUser and "firstlaunch".
        event.set(UsageEvent.CommonEventData.method, if (onboardingState == 2)
            UsageEvent.MethodEventData.new_user
        else
            methodForUser)
        event.set(UsageEvent.CommonEventData.nav_from, if (onboardingState == 3)
            "home_carousel"
        else
            "firstlaunch")
        return event
    }

    val methodForUser: UsageEvent.MethodEventData
        get() {
            val userSessionManager = FlipboardManager.instance.currentUser
            // A valid uid without a Flipboard account gives anonymous_user, a valid uid with one
            // gives existing_user, and no valid uid gives unknown.
            return when {
                userSessionManager.hasValidUid() -> if (userSessionManager.hasNoFlipboardAccount()) {
                    UsageEvent.MethodEventData.anonymous_user
                } else {
                    UsageEvent.MethodEventData.existing_user
                }
                else -> UsageEvent.MethodEventData.unknown
            }
        }
}
