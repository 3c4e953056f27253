/*
 * Builds a join/joined toggle button for a community group section and keeps it in step with the
 * section's membership flag. A user who must log in is sent to login, and membership is then
 * resynced from the fetched list of the user's communities. A signed-in user gets either the join
 * sheet from CommunityGroupDialogs or a leave confirmation. A join through the sheet reaches the
 * button as a MembershipChanged event on Section.sectionEventsBus, which the button listens for
 * while attached. A leave goes through LeaveGroupListener, which sends the leave request and
 * updates the button directly. Each dialog shown and each choice made is logged as a usage event.
 */
package flipboard.gui.community

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.MessageBus
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignIn
import flipboard.util.ViewUtil
import rx.schedulers.Schedulers

class JoinButton(private val flipboardActivity: FlipboardActivity, section: Section, private val navFrom: String) {
    /**
     * Inflated with no parent, so the caller must add the view returned by getView to a layout
     * itself.
     */
    private val joinButton: TextView = LayoutInflater.from(flipboardActivity)
            .inflate(R.layout.community_group_join_button, null) as TextView

    init {
        setJoinedState(section.getMeta().isMember)
        joinButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (AccountSignIn.isLoginRequired()) {
                    // After login the button only resyncs its state; it does not go on to open the
                    // join sheet or the leave dialog, so the user must tap again to act.
                    AccountLoginActivity.loginForResult(flipboardActivity, false, false, "group", 1337, false) {
                        resultCode, data ->
                        if (resultCode == Activity.RESULT_OK) {
                            ObservableHelper.onMainThread(FlipboardManager.instance.flapClient2.fetchUserCommunities())
                                    .doOnNext { list ->
                                        val joinTarget = section.getMeta().magazineTarget ?: section.getMeta().joinTarget
                                        val joined = list.find { it.magazineTarget == joinTarget } != null
                                        // The meta is updated along with the button so that later
                                        // taps choose correctly between leave and join.
                                        section.getMeta().isMember = joined
                                        setJoinedState(joined)
                                    }
                                    .subscribe(EmptySubscriber())
                        }
                    }
                } else {
                    // The current meta flag decides the action: members get the leave dialog and
                    // everyone else gets the join sheet.
                    if (section.getMeta().isMember) {
                        showLeaveDialog(section)
                    } else {
                        showJoinSheet(section)
                    }
                }
            }
        })
        joinButton.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Each attach starts a new subscription to the section bus, bound to the button
                // through ViewUtil.bindTo. Only MembershipChanged events for the same section pass
                // the filter, and the state is reread from this section's meta rather than taken
                // from the event.
                ObservableHelper.onMainThread(ViewUtil.bindTo(Section.sectionEventsBus.events(), joinButton))
                        .filter { sectionEvent ->
                            sectionEvent is Section.SectionEvent.MembershipChanged && sectionEvent.section.isSameAs(section)
                        }
                        .doOnNext { sectionEvent -> setJoinedState(section.getMeta().isMember) }
                        .subscribe(EmptySubscriber())
            }

            override fun onViewDetachedFromWindow(view: View) {

            }
        })
    }

    fun getView(): TextView {
        return joinButton
    }

    /**
     * Background and label are switched together. Joined picks the joined drawable and joined
     * text; otherwise the join pair is used.
     */
    private fun setJoinedState(joined: Boolean) {
        val buttonBackgroundResource = if (joined)
            R.drawable.community_join_button_background_joined
        else
            R.drawable.community_join_button_background_join
        joinButton.setBackgroundResource(buttonBackgroundResource)

        val buttonTextResource = if (joined)
            R.string.community_group_joined_button_text
        else
            R.string.community_group_join_button_text
        joinButton.text = flipboardActivity.resources.getString(buttonTextResource)
    }

    private fun showJoinSheet(section: Section) {
        CommunityGroupDialogs.joinSheet(flipboardActivity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val message = StringFormatter.format(flipboardActivity.resources.getString(R.string.community_group_leave_dialog_message), section.getTitle())

        val dialog = ConfirmDialog()
        dialog.setTitle(R.string.community_group_leave_group_dialog_title)
        dialog.setMessage(message)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setPositiveButton(R.string.community_group_confirm_leave)
        // The listener receives this JoinButton so it can reach the private navFrom,
        // flipboardActivity and setJoinedState after the request returns.
        dialog.setCallback(LeaveGroupListener(dialog, this, message, section))
        dialog.show(flipboardActivity, LeaveGroupListener.LEAVE_DIALOG_TAG)

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    /**
     * This is a nested class rather than an inner one, so the owning JoinButton is passed in as
     * joinButtonOwner and its private members are reached through it.
     */
    internal class LeaveGroupListener(private val dialog: ConfirmDialog, private val joinButtonOwner: JoinButton, private val message: String, private val section: Section) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, LeaveGroupListener.METHOD_TAP_LEAVE)
            usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
            usageEvent.set(UsageEvent.CommonEventData.nav_from, joinButtonOwner.navFrom)
            usageEvent.submit()

            // Stays 0 unless the request emits a result, so the leave_group event in doOnTerminate
            // reports 1 on success and 0 when the request ends with an error.
            var success = 0
            // The leave call uses joinTarget only, while the post-login check prefers
            // magazineTarget. The call runs on the io scheduler and its results are handled on the
            // main thread.
            val leaveRequest = FlipboardManager.instance.flapClient2.client.leaveCommunityGroup(section.getMeta().joinTarget)
                    .subscribeOn(Schedulers.io())
            ObservableHelper.onMainThread(ViewUtil.bindTo(leaveRequest, joinButtonOwner.flipboardActivity))
                    .doOnNext { result ->
                        success = 1
                        // On success, both the meta flag and the button are set to not joined, and
                        // COMMUNITY_GROUP_UPDATED is posted on the current user's bus. No
                        // MembershipChanged event is posted on the section bus here.
                        section.getMeta().isMember = false
                        joinButtonOwner.setJoinedState(false)
                        (FlipboardManager.instance.getCurrentUser().sectionEvents as MessageBus).post(UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.getCurrentUser(), null))
                    }
                    .doOnError {
                        // Resources come from the owning activity, not the dialog, which may
                        // already be detached.
                        joinButtonOwner.flipboardActivity.getToastHelper().showError(joinButtonOwner.flipboardActivity.resources.getString(R.string.something_wrong_error_message))
                    }
                    .doOnTerminate {
                            // Runs after either completion or error, so one leave_group event is
                            // logged per finished request, carrying the success value set above.
                            val usageEvent = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                            usageEvent.set(UsageEvent.CommonEventData.type, section.getFeedType())
                            usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
                            usageEvent.set(UsageEvent.CommonEventData.success, success)
                            usageEvent.set(UsageEvent.CommonEventData.nav_from, joinButtonOwner.navFrom)
                            usageEvent.submit()
                    }
                    .subscribe(EmptySubscriber())
        }

        /**
         * Cancelling only logs the click; no request is made and membership stays unchanged.
         */
        override fun onNegative(dialog: DialogFragment?) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, LeaveGroupListener.METHOD_TAP_CANCEL)
            usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
            usageEvent.set(UsageEvent.CommonEventData.nav_from, joinButtonOwner.navFrom)
            usageEvent.submit()
        }

        companion object {
            val LEAVE_DIALOG_TAG = "leave_community_group"
            private val METHOD_TAP_LEAVE = "tap_leave"
            private val METHOD_TAP_CANCEL = "tap_cancel"
        }
    }
}
