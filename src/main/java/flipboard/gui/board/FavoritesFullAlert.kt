/*
 * Shows an education sheet saying the favorites are full, with the type inserted into the message;
 * its primary action opens the favorites reorder sheet tagged with favorites_full, and its
 * secondary action is given only a label.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.EducationSheetDialog
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent

fun showFavoritesFullAlert(activity: FlipboardActivity, type: String?) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = StringFormatter.format(activity.getString(R.string.favorites_full_alert_message_format), type)
    val alert = EducationSheetDialog.createWithText(activity, title, message).apply {
        setPrimaryAction(R.string.favorites_full_edit_home_button_title) {
            FavoritesReorderDialog(activity, UsageEvent.MethodEventData.favorites_full).show()
        }
        setSecondaryAction(R.string.not_now_button)
    }
    alert.show()
}
