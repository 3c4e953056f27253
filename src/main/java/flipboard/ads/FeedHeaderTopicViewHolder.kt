/*
 * Inflates the topic header layout and fills it from the section held by a FeedHeaderTopicItem.
 * The title is shown with hashtag decoration. The follower count arrives later from the section's
 * follower metric, is formatted, and is set on the main thread.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.MetricFormatter
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.ObservableHelper.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.FeedTextFormatter
import flipboard.util.bindTo
import flipboard.service.getMetric
import flipboard.toolbox.observeOnMain

class FeedHeaderTopicViewHolder(parent: ViewGroup) : FeedCardViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)
) {

    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_topic_title)
    private val followersCountView = itemView.findViewById<TextView>(R.id.feed_header_topic_followers_count)

    override fun bind(packageItem: PackageItemBase) {
        // Only FeedHeaderTopicItem rows are accepted; any other item makes this cast throw.
        val section = (packageItem as FeedHeaderTopicItem).section

        // A null title sets null text, so a recycled holder does not keep the previous topic's
        // title.
        titleView.text = section.title?.let { title -> FeedTextFormatter.decorateHashtag(title) }

        // A missing metric maps to null text. Formatting runs before observeOnMain, so only the
        // setText step is moved onto the main thread. The stream is tied to itemView through
        // bindTo.
        section.getMetric("follower")
                .map { metric -> if (metric != null) MetricFormatter.format(itemView.context, metric) else null }
                .observeOnMain()
                .doOnNext { followerText -> ObservableHelper.setText(followersCountView, followerText) }
                .bindTo(itemView)
                .subscribe(EmptySubscriber())
    }
}
