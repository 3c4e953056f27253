/*
 * Renders the magazine header card: cover image, title, description, contributor byline and up to
 * four metrics. bind fills the views from a MagazineHeaderItem and stores its cover item. While
 * the view is attached, the listener set up in init reads that cover item to keep the byline
 * current. Metrics come from the item's commentary when they are present and not due for refetch.
 * Otherwise they are fetched asynchronously and applied only if the holder still shows the same
 * cover.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.ItemDisplayUtil
import flipboard.gui.section.cover.CoverAuthor
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionCoverItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager
import flipboard.util.ViewUtil
import flipboard.service.fetchItemActivity

/**
 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} for displaying headers in the feed.
 */
internal class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionPage.ItemActionListener) : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)) {
    private val imageContainer: View = itemView.findViewById(R.id.feed_header_magazine_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_magazine_metric_bar)
    /**
     * Read by the section-event filter and by the fetch callback. bind must set it before any
     * section event reaches the filter, otherwise the lateinit access throws.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    init {
        val context = itemView.context
        metricBar.setUnselectedTextColor(ObservableHelper.resolveColor(context, R.attr.textDefault))
        // Tapping the byline opens the magazine cover through the action handler.
        authorView.setOnClickListener { actionHandler.openMagazineCover() }
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Refresh the byline whenever this magazine's section is updated
                val contributorUpdates = Section.sectionEventsBus
                        .events()
                        .filter(rx.functions.Func1<Section.SectionEvent, Boolean> { it is Section.SectionEvent.Update && it.section.sectionId == coverItem.sectionId })
                        .distinctUntilChanged()
                        .map(rx.functions.Func1<Section.SectionEvent, List<CoverAuthor>> { event -> ItemDisplayUtil.getContributors(event.section, coverItem.legacyItem) })
                // Only Update events whose section id matches the bound cover pass through, and
                // consecutive equal events are dropped. Each remaining event is turned into that
                // section's contributor list, and doOnNext renders the list as the byline text.
                val disposable = ObservableHelper.applySchedulers(contributorUpdates)
                        .doOnNext(rx.functions.Action1<List<CoverAuthor>> { contributors -> ObservableHelper.applyText(authorView, FeedTextFormatter.buildCoverByline(contributors, itemView.context)) })
                // The byline is written in doOnNext, so the subscriber needs no behaviour of its
                // own.
                ViewUtil.bindTo(disposable, itemView).subscribe(EmptySubscriber())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    override fun bind(packageItem: PackageItemBase) {
        val item = packageItem as MagazineHeaderItem
        coverItem = item.coverItem
        val context = itemView.context
        // A missing image sets the container to GONE so it takes no space. Otherwise it is set
        // back to VISIBLE, because an earlier bind may have hidden it.
        if (item.image == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.with(context).load(item.image).into(image)
        }
        titleView.text = item.title
        ObservableHelper.applyText(subtitleView, item.description)
        // The byline is built from the item's section right away, so it shows before any update
        // event arrives.
        val headerContributors = ItemDisplayUtil.getContributors(item.section, coverItem.legacyItem)
        ObservableHelper.applyText(authorView, FeedTextFormatter.buildCoverByline(headerContributors, itemView.context))
        val legacyItem = coverItem.legacyItem
        // A fetch happens when metrics are absent or shouldFetchActivity reports them due at the
        // current time. If the item has no activity id, no fetch runs and the metric bar is left
        // as it was.
        if (legacyItem.getCommentary().profileMetrics == null || legacyItem.shouldFetchActivity(System.currentTimeMillis())) {
            val itemActivityId = legacyItem.getItemActivityId()
            if (itemActivityId != null) {
                FlipboardManager.instance.fetchItemActivity(listOf(itemActivityId), { activityItem ->
                    val metrics = activityItem.profileMetrics
                    if (metrics != null) {
                        // The result is posted through FlipboardManager before binding. The
                        // identity check drops it if the holder was rebound to another cover in
                        // the meantime, for example after being recycled for a different magazine.
                        FlipboardManager.instance.post {
                            if (coverItem === item.coverItem) bindMetrics(metrics)
                        }
                    }
                })
            }
        } else {
            val metrics = legacyItem.getCommentary().profileMetrics
            bindMetrics(metrics)
        }
    }

    private fun bindMetrics(metrics: List<Metric>) {
        // Shows at most the first four metrics: six metrics show the first four, and two metrics
        // show both. The lambda passed along always returns false.
        metricBar.setMetrics(metrics.subList(0, Math.min(4, metrics.size))) { false }
    }
}
