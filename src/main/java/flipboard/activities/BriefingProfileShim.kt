/*
 * Forwards to another screen and closes itself. A page_type extra of 1 opens the accounts screen
 * through GenericFragmentActivity; any other value, or a missing extra read as 0, opens
 * ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.app.R

class BriefingProfileShim : Activity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent: Intent
        // page type 1 opens the accounts screen, everything else the profile screen
        if (getIntent().getIntExtra("page_type", 0) == 1) {
            val addAccountTitle = resources.getString(R.string.your_accounts)
            intent = GenericFragmentActivity.createIntent(this, addAccountTitle, 2, "briefing")
        } else {
            intent = Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        // Finishing at once keeps this activity off the back stack.
        finish()
    }
}
