package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

/**
 * The one-line text field of the search bars; the keyboard's action key reads "search".
 */
class FLSearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) : AppCompatEditText(context, attrs, defStyleAttr) {
    init {
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
