package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An icon drawn in one colour, which the caller sets (for example gray when a filter is off and
 * red when it is on).
 */
class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun setDefaultColor(color: Int) {
        setColorFilter(color)
    }

    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(ContextCompat.getColor(context, colorRes))
    }
}
