package flipboard.app.refresh

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Pull to refresh (and pull up to load more) on a flipping feed.
 */
object PullRefreshDelegate {
    /** How the pull views look and which pulls are active. */
    class Config {
        var backgroundColor = 0
        var backgroundDrawable: Drawable? = null
        var refreshDrawable: Drawable? = null
        var refreshText: String? = null
        var releaseToRefreshText: String? = null
        var loadMoreText: String? = null
        var releaseToLoadMoreText: String? = null
        var itemSpace = 0
        var typeface: Typeface? = null
        var loadMoreEnabled = true
        var flipOrientationEnabled = false
    }
}
