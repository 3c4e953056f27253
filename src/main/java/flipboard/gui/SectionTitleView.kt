package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/**
 * A section's title in an action bar (its text or masthead logo, and a drop-down arrow), laid out
 * in a row and tapped as one.
 */
class SectionTitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
    }
}
