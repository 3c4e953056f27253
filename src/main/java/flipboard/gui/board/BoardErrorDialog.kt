package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.toolbox.StringFormatter

/**
 * Tells the user that no board could be made of the topic they picked (the server refused it as a
 * board); they can pick another topic.
 */
object BoardErrorDialog {
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String?) {
        val dialog = ConfirmDialog()
        dialog.setTitle(StringFormatter.format(activity.getString(R.string.board_error_title_format), title ?: ""))
        dialog.setMessage(R.string.board_error_message)
        dialog.setPositiveButton(R.string.ok_button)
        dialog.show(activity, "board_error")
    }
}
