/*
 * Binds a FeedHeaderProfileItem's Section to a profile header and a metric bar, and forwards
 * follower and metric taps to the ItemActionListener as metric type strings. bind shows the
 * section in the header, puts a placeholder metric in the bar, then subscribes to the section's
 * sidebar groups. When the groups arrive, the first group that has metrics supplies the follower
 * count for the header and up to four other metrics for the bar, which replace the placeholder.
 * The subscription is bound to itemView through ViewUtil.bindTo.
 */
package flipboard.ads

import flipboard.toolbox.ObservableHelper
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.ads.SectionPage.ItemActionListener
import flipboard.app.R
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.ViewUtil

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: ItemActionListener)
    : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)) {

    private val profileHeader = itemView.findViewById<ProfileHeaderView>(R.id.feed_header_profile_header)
    private val metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_profile_metric_bar)

    init {
        profileHeader.setOnFollowersClickListener {
            // Header taps report the same "follower" type that the bar filters out, so both reach
            // one handler.
            actionHandler.onMetricTap("follower")
        }
        metricBar.setOnMetricClickListener { metricType ->
            actionHandler.onMetricTap(metricType)
        }
    }

    override fun bind(packageItem: PackageItemBase) {
        val section = (packageItem as FeedHeaderProfileItem).section
        profileHeader.bind(section)
        // Shown until sidebar data arrives, then removed by its "placeholder" type.
        metricBar.addMetric(Metric("placeholder", "", 0, ""))
        val subscription = ObservableHelper.toObservable(section.getSidebarGroups()).doOnNext { sidebarGroups: List<SidebarGroup> ->
            // The follower metric goes to the header; the bar shows up to four of the others
            val metricsShownInBar = sidebarGroups.firstOrNull { group -> group.metrics != null }
                    ?.metrics
                    ?.filterNot { metric ->
                        val isFollowers = metric.type == "follower"
                        // The list is filtered whole before take(4), so a follower metric after
                        // four others still updates the header.
                        if (isFollowers) {
                            // The header text comes from a format resource with the metric's value
                            // substituted.
                            profileHeader.setFollowersCount(StringFormatter.format(itemView.resources.getString(R.string.follower_header_view_placeholder_format), metric.value))
                        }
                        isFollowers
                    }
                    ?.take(4)
                    ?.toList()

            // If no group has metrics, the bar keeps the placeholder.
            metricsShownInBar?.let {
                metricBar.removeMetric("placeholder")
                metricBar.addMetrics(it) { metricType -> "articles" == metricType }
                // Selects "articles", the same type matched by the lambda passed to addMetrics.
                metricBar.setSelectedMetric("articles")
            }
        }
        // Nothing runs until this subscribe call, because all the work sits in doOnNext.
        ViewUtil.bindTo(subscription, itemView).subscribe(EmptySubscriber())
    }
}
