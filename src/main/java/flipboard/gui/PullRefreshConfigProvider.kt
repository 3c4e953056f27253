/*
 * Gathers pull-to-refresh settings from application resources and FlipboardManager state into a
 * single Config.
 */
package flipboard.gui

import flipboard.app.R
import flipboard.app.refresh.PullRefreshDelegate
import flipboard.service.FlipboardManager
import flipboard.toolbox.colorOf

object PullRefreshConfigProvider {
    /**
     * Builds the configuration used by the pull to refresh views.
     */
    fun buildRefreshConfig(): PullRefreshDelegate.Config {
        // Each call builds a fresh Config from the application context rather than any activity.
        val manager = FlipboardManager.instance
        val config = PullRefreshDelegate.Config()
        config.backgroundColor = manager.appContext.colorOf(R.color.background_light)
        config.loadMoreText = manager.appContext.getString(R.string.flip_up_to_load_more)
        config.releaseToLoadMoreText = manager.appContext.getString(R.string.release_to_load_more)
        config.backgroundDrawable = manager.appContext.getDrawable(R.drawable.background_pattern)
        config.refreshDrawable = manager.appContext.getDrawable(R.drawable.pull_refresh)
        config.refreshText = manager.appContext.getString(R.string.flip_down_to_refresh)
        config.releaseToRefreshText = manager.appContext.getString(R.string.release_to_refresh)
        config.itemSpace = manager.resources2.getDimensionPixelSize(R.dimen.item_space)
        config.typeface = manager.getMediumTypeface()
        // Load-more is switched off even though its texts are filled in above.
        config.loadMoreEnabled = false
        // Orientation is copied from the manager when called, so later changes need a rebuilt
        // config.
        config.flipOrientationEnabled = manager.isFlipOrientationEnabled
        return config
    }
}
