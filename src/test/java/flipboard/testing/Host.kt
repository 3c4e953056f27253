package flipboard.testing

import android.os.Bundle
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/** A bare screen of the app's theme, for views no screen of the app shows on its own. */
class Host : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.FloydThemeLight)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}
