package flipboard.gui

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet

/**
 * Holds a scrolling view and refreshes it on a pull down.
 */
class RefreshableContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs)
