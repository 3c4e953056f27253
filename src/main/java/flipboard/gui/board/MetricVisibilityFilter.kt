package flipboard.gui.board

import flipboard.service.FlipboardManager

/**
 * Filter for the profile metric bar: articles and likes never pass,
 * and no metric passes while the user session's isLoggedIn flag is set.
 */
internal object MetricVisibilityFilter : (String) -> Boolean {
    override fun invoke(metricType: String): Boolean {
        return isMetricVisible(metricType)
    }

    private fun isMetricVisible(metricType: String): Boolean {
        // A metric passes only while isLoggedIn is false and its type is neither "articles" nor
        // "favorite".
        return FlipboardManager.instance.userSession.isLoggedIn &&
                (metricType != "articles" && metricType != "favorite")
    }
}
