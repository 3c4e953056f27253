package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.personal.TocView

/**
 * The start screen on tablets: the grid of the user's sections (the following grid) over the whole
 * screen, with as many columns as fit the width.
 */
class TabletTocActivity : FlipboardActivity() {

    private lateinit var tocView: TocView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tocView = TocView(this, true, false, postSetup = true)
        setContentView(tocView.view)
        tocView.enterFrom(intent.getStringExtra(EXTRA_NAV_FROM))
    }

    override fun onDestroy() {
        if (::tocView.isInitialized) {
            tocView.recycle()
        }
        super.onDestroy()
    }

    override fun getPageName() = "tablet_toc"

    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, TabletTocActivity::class.java).putExtra(EXTRA_NAV_FROM, "startup")
    }
}
