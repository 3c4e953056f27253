/*
 * Shows a section's topic tag above its follower count, stacking the two text views and centering
 * the pair vertically inside the padding. setItem fills the tag at once and subscribes to the
 * follower metric, whose formatted text arrives on the main thread and fills or hides the count
 * view. onLayout reuses the heights recorded by onMeasure, so it relies on a measure pass having
 * run first.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.gui.AdContainerView
import flipboard.gui.bindView
import flipboard.gui.section.MetricFormatter
import flipboard.model.Metric
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.util.FeedTextFormatter
import flipboard.service.getMetric
import flipboard.service.getTopicTag

class TopicHeaderView : AdContainerView {
    private val topicTextView by bindView<TextView>(R.id.topic_header_tag)
    private val followerCountTextView by bindView<TextView>(R.id.topic_header_follower_count)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // first compute the total height of the children
        measureChildView(topicTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followerCountTextView, widthMeasureSpec, heightMeasureSpec)
        val contentHeight = topicTextView.usedHeight + followerCountTextView.usedHeight
        val verticalPadding = paddingTop + paddingBottom
        // Width always takes the spec size, while height is content plus padding resolved against
        // the spec: with content 80 and padding 20, an AT_MOST 200 spec gives 100 and an EXACTLY
        // 150 spec gives 150.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(contentHeight + verticalPadding, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentHeight = bottom - top - paddingTop - paddingBottom
        val allheights = topicTextView.usedHeight + followerCountTextView.usedHeight
        val paddingLeft = paddingLeft
        val paddingRight = right - left - paddingRight
        // Centers the pair in the padded area: with 100 px of content space and 60 px of children,
        // the tag starts 20 px below paddingTop.
        val y = paddingTop + (contentHeight - allheights) / 2
        var nextTop = y
        // The value returned by layoutView advances the running top, so the follower count sits
        // directly under the tag.
        nextTop += layoutView(topicTextView, nextTop, paddingLeft, paddingRight, 1)
        layoutView(followerCountTextView, nextTop, paddingLeft, paddingRight, 1)
    }

    fun setItem(section: Section) {
        topicTextView.text = section.getTopicTag()?.let { FeedTextFormatter.decorateHashtag(it) }
        // A null metric maps to null text, which is passed to setTextOrHide for the count view.
        ObservableHelper.observeOnMainThread(section.getMetric("follower").map(::formatFollowerCount)).subscribe(::showFollowerCount)
    }

    private fun formatFollowerCount(metric: Metric?): String? = metric?.let { MetricFormatter.formatCountString(context, it) }

    private fun showFollowerCount(text: String?) = ObservableHelper.setTextOrHide(followerCountTextView, text)

}
