package flipboard.gui.community

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.events.MessageBus
import flipboard.toolbox.usage.UsageEvent

object CommunityGroupDialogs {

    /**
     * Shows a confirm dialog offering to join; a positive answer opens the join sheet. Display,
     * join and dismiss are each logged with the same type, section id and nav_from.
     */
    fun joinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = ConfirmDialog()
        dialog.setMessage(activity.getString(R.string.community_group_join_prompt_message, section.getTitle()))
        dialog.setPositiveButton(R.string.community_group_join_button_text)
        dialog.setNegativeButton(R.string.maybe_later)
        dialog.setCallback(JoinPromptListener(dialog, activity, section, navFrom))

        dialog.show(activity, JoinPromptListener.JOIN_PROMPT_TAG)

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, JoinPromptListener.JOIN_PROMPT_TAG)
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    fun joinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = BottomSheetDialog(activity)
        val joinGroupButtonHandler = JoinGroupAction(dialog, section)
        val view = JoinSheet(activity, section, navFrom, joinGroupButtonHandler).getView()
        dialog.setContentView(view)
        // The design_bottom_sheet frame is looked up after setContentView, which places the
        // content inside it.
        val bottomSheetBehavior = BottomSheetBehavior.from(dialog.findViewById<FrameLayout>(android.support.design.R.id.design_bottom_sheet))
        // A peek height equal to the display height makes the collapsed sheet show in full, so it
        // opens completely.
        bottomSheetBehavior.setPeekHeight(AndroidUtil.getDisplayHeight())
        dialog.show()
    }

    private class JoinPromptListener(private val dialog: ConfirmDialog, private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            // The sheet records the prompt tag as its nav_from, while the click event below keeps
            // the caller's navFrom.
            joinSheet(this.dialog.context as FlipboardActivity, section, JoinPromptListener.JOIN_PROMPT_TAG)

            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, JoinPromptListener.METHOD_TAP_JOIN)
            usageEvent.set(UsageEvent.CommonEventData.type, JoinPromptListener.JOIN_PROMPT_TAG)
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }

        override fun onNegative(dialog: DialogFragment) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, JoinPromptListener.METHOD_TAP_DISMISS)
            usageEvent.set(UsageEvent.CommonEventData.type, JoinPromptListener.JOIN_PROMPT_TAG)
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }

        companion object {
            val JOIN_PROMPT_TAG = "join_group_prompt"
            private val METHOD_TAP_JOIN = "tap_join"
            private val METHOD_TAP_DISMISS = "tap_maybe_later"
        }
    }

    /**
     * Invoked by the sheet's join button: closes the sheet and marks the section joined.
     */
    private class JoinGroupAction(private val sheet: BottomSheetDialog, private val section: Section) : () -> Unit {
        override fun invoke() {
            joinGroup()
        }
        private fun joinGroup() {
            sheet.dismiss()
            // isMember must be set before MembershipChanged is posted, because JoinButton re-reads
            // it from the meta when the event arrives.
            section.getMeta().isMember = true
            Section.sectionEventsBus.post(Section.SectionEvent.MembershipChanged(section))
            (FlipboardManager.instance.getCurrentUser().sectionEvents as MessageBus).post(UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.getCurrentUser(), null))
        }
    }
}
