package flipboard.gui.actionbar

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

/**
 * The app's toolbar, shown at the top of activities that have one.
 */
class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.support.v7.appcompat.R.attr.toolbarStyle) : Toolbar(context, attrs, defStyleAttr)
