/*
 * Opens UpdateAccountActivity from the given context each time the profile header click invokes
 * it.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import flipboard.activities.UpdateAccountActivity

/**
 * Launches UpdateAccountActivity when profile header is clicked.
 */
internal class UpdateAccountAction(private val context: Context): () -> Unit {
    override fun invoke() {
        launchUpdateAccount()
    }

    private fun launchUpdateAccount () {
        // The context is used as is, with no extra intent flags.
        context.startActivity(Intent(context, UpdateAccountActivity::class.java))
    }
}
