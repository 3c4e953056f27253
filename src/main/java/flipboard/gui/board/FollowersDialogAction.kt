/*
 * Shows the current user's followers in a bottom sheet dialog when invoked, then records a
 * tap_followers usage event.
 */
package flipboard.gui.board

import android.content.Context
import flipboard.gui.followers.FollowersListView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Shows followers list in a dialog.
 */
internal class FollowersDialogAction(private val context: Context): () -> Unit {
    override fun invoke() {
        showFollowersDialog()
    }

    private fun showFollowersDialog () {
        val followersListDialog = android.support.design.widget.BottomSheetDialog(context)
        val userSession = FlipboardManager.instance.userSession
        // If the session has no flipboard account, the account name passed here is null.
        val followersListView = FollowersListView(context, userSession.userId, userSession.getAccountForService("flipboard")?.name)
        followersListDialog.setContentView(followersListView.view)
        followersListDialog.show()
        // The event is submitted on every invocation, after the dialog is shown.
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }
}
