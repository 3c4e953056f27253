package flipboard.activities

import android.os.Bundle
import flipboard.gui.board.ProfilePage

/** The user's own profile (header, metrics, magazines and groups) as a screen of its own. */
class ProfileActivity : FlipboardActivity() {
    override fun getPageName() = "profile"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = ProfilePage(this)
        setContentView(page)
        page.enterFrom(intent.getStringExtra("extra_nav_from"))
    }
}
