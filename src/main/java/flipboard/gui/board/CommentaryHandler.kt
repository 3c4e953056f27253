/*
 * Turns a commentary fetch result into profile updates. When the result has metrics, they are
 * posted to the page as a Runnable, so the updates run on the page's UI thread. There, follower
 * counts go to the header text, and like and flip counts are stored in shared preferences and
 * shown on the metric bar. Follow, magazine-count and any other metric types are ignored.
 */
package flipboard.gui.board

import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.toolbox.StringFormatter

/**
 * Background fetch handler to update profile page metrics
 * such as followers, articles, likes etc.
 */
internal class CommentaryHandler(private val page: ProfilePage): (CommentaryResult) -> Unit {
    override fun invoke(result: CommentaryResult) {
        handleResult(result)
    }

    private fun handleResult(result: CommentaryResult) {
        val metrics = result.getProfileMetrics()
        // A null or empty metric list posts nothing, so the values already on screen stay as they
        // are.
        if (metrics != null && metrics.isNotEmpty()) {
            page.post(ProfileMetricsUpdater(metrics, this))
        }
    }

    private class ProfileMetricsUpdater(private val metrics: List<Metric>, private val handler: CommentaryHandler): Runnable {
        override fun run() {
            // follow and magazine counts are kept up to date by the page itself
            val filteredMetrics = metrics.filter { t -> t.type != "follow" && t.type != "magazineCount" }
            for (metric in filteredMetrics) {
                when (metric.type) {
                    "follower" -> {
                        handler.page.profileHeaderView.setFollowersCount(StringFormatter.format(handler.page.followersCountFormat, metric.value))
                    }
                    "favorite" -> {
                        // ProfilePage reads this key back when it is constructed and on
                        // METRICS_CHANGED.
                        handler.page.preferences.edit().putInt("local_like_count", metric.raw).apply()
                        handler.page.metricBar.updateMetric(metric)
                    }
                    "articles" -> {
                        handler.page.preferences.edit().putInt("local_flip_count", metric.raw).apply()
                        handler.page.metricBar.updateMetric(metric)
                    }
                }
            }
        }
    }
}
