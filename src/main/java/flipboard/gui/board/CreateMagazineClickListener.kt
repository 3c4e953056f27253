package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * Launches CreateMagazine flow when floating action button is clicked.
 */
internal class CreateMagazineClickListener(private val context: Context): View.OnClickListener {
    override fun onClick(v: View) {
        // The cast throws ClassCastException unless the context is a FlipboardActivity.
        BoardNavigator.openCreateMagazine(context as FlipboardActivity, false, "profile")
    }
}
