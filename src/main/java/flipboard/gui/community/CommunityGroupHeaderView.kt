/*
 * Builds the header for a community group. The constructor inflates the layout and styles the
 * title and metric bar, and bindSection fills in the title, author description, cover image and
 * metrics for one section. Metrics arrive asynchronously from the section's sidebar groups, which
 * are filtered down to magazine groups shown in the sidebar, and the first group that has metrics
 * is shown on the main thread. Tapping the contributors metric opens the contributors screen for
 * signed-in users.
 */
package flipboard.gui.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.BoardNavigator
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.util.ImageManager
import flipboard.util.ViewUtil

class CommunityGroupHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by bindView(R.id.community_group_header_title)

    private val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)

    private val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_image)

    private val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

    init {
        // Inflation into this view must happen before any bound view below is read, since those
        // views are found inside the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)
        val titleParams = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
        // Only on tablets does the title get the item_space_overflow margin above it; phones get
        // zero.
        titleParams.topMargin = if (FlipboardManager.instance.isTablet2()) {
            resources.getDimensionPixelOffset(R.dimen.item_space_overflow)
        } else {
            0
        }
        metricBar.setSelectedTextColor(ObservableHelper.getColor(context, R.color.white))
        metricBar.setUnselectedTextColor(ObservableHelper.getColor(context, R.color.white))
    }

    fun bindSection(section: Section) {
        ObservableHelper.setText(titleTextView, section.getTitle())
        ObservableHelper.setText(subtitleTextView, section.getMeta().authorDescription)
        val coverImage = section.getImage()
        if (coverImage != null) {
            ImageManager.with(context).load(coverImage).into(backgroundImageView)
        }

        // Only magazine groups that are rendered in the sidebar and have items
        val magazineSidebarGroup = ObservableHelper.toObservable(section.getSidebarGroups())
                .map { sidebarGroups ->
                    sidebarGroups.filter { group ->
                        (group.usageType == "magazines")
                                && group.renderHints.find { hint -> hint.type == "sidebar" } != null
                                && group.items != null
                    }
                }

        ObservableHelper.onMainThread(magazineSidebarGroup)
                .doOnNext { sidebarGroups ->
                    val magazineGroup = sidebarGroups.firstOrNull { !(it.metrics?.isEmpty() ?: true) }
                    magazineGroup?.let {
                        metricBar.setMetrics(it.metrics, NoOpMetricClickHandler)
                    }
                }
                .subscribe()

        metricBar.setOnMetricClickListener {
            metricType ->
            if (!FlipboardManager.instance.getCurrentUser().isAnonymous() && metricType == "contributors") {
                BoardNavigator.showContributors(ViewUtil.getActivity(this), section, "layout")
            }
        }
    }

    /**
     * Passed along with setMetrics; it returns false for every metric type.
     */
    private object NoOpMetricClickHandler : (String) -> Boolean {
        override fun invoke(metricType: String) = false
    }
}
