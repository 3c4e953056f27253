package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import flipboard.app.R

/** The first-launch cover: the app's name and tagline over a button to go on. */
class FirstLaunchView(context: Context) : FrameLayout(context) {
    val continueButton: IconButton

    init {
        LayoutInflater.from(context).inflate(R.layout.login_first_launch_view, this, true)
        continueButton = findViewById(R.id.first_launch_continue_button)
    }
}
