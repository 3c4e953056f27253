/*
 * Keeps the metrics in a map keyed by type and rebuilds every cell from it on each change, so
 * every setter changes state and then calls refresh. The map's order is the order on screen. A
 * metric is drawn as selected only when it matches selectedType and the current predicate accepts
 * its type. Taps go through whichever listener is stored at the moment of the tap.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.Metric
import flipboard.social.CommentaryAction

/**
 * A row of counters (magazines, likes, followers…), each a value over a label. A tap on one
 * reports its type. Metrics for which the given predicate is true can be selected: the selected
 * one is drawn in the selected colour.
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * The LinkedHashMap keeps first insertion order: replacing a type keeps its place, while
     * removing it and adding it again moves it to the end.
     */
    private val metrics = LinkedHashMap<String, Metric>()
    private var isSelectable: (String) -> Boolean = { false }
    private var selectedType: String? = null
    private var onMetricClick: ((String) -> Unit)? = null
    private var selectedTextColor = ContextCompat.getColor(context, R.color.brand_red)
    private var unselectedTextColor = ContextCompat.getColor(context, R.color.black)

    init {
        orientation = HORIZONTAL
    }

    fun setMetrics(metrics: List<Metric>, isSelectable: (String) -> Boolean) {
        this.metrics.clear()
        addMetrics(metrics, isSelectable)
    }

    fun addMetrics(metrics: List<Metric>, isSelectable: (String) -> Boolean) {
        // The new predicate applies to every metric shown, including ones added earlier.
        this.isSelectable = isSelectable
        metrics.forEach { this.metrics[it.type] = it }
        refresh()
    }

    fun addMetric(metric: Metric) {
        metrics[metric.type] = metric
        refresh()
    }

    fun removeMetric(type: String) {
        if (metrics.remove(type) != null) {
            refresh()
        }
    }

    fun setMetricValue(type: String, value: Int) {
        val metric = metrics[type] ?: return
        // Keeps the display name but replaces both the text and the raw number: 12 gives the value
        // "12" and raw 12. An unknown type is ignored.
        metrics[type] = Metric(type, value.toString(), value, metric.displayName)
        refresh()
    }

    /**
     * Takes the new value of a metric the bar shows; a metric it does not show is ignored.
     */
    fun updateMetric(metric: Metric) {
        if (metrics.containsKey(metric.type)) {
            metrics[metric.type] = metric
            refresh()
        }
    }

    fun setSelectedMetric(type: String?) {
        selectedType = type
        refresh()
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClick = listener
    }

    fun setSelectedTextColor(color: Int) {
        selectedTextColor = color
        refresh()
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        refresh()
    }

    private fun refresh() {
        removeAllViews()
        for (metric in metrics.values) {
            // A type chosen with setSelectedMetric keeps the unselected colour while the predicate
            // rejects it.
            val selected = metric.type == selectedType && isSelectable(metric.type)
            val color = if (selected) selectedTextColor else unselectedTextColor
            val cell = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                // The padding is 8 dp rounded to pixels: density 2.625 gives 21 px.
                val padding = Math.round(8 * resources.displayMetrics.density)
                setPadding(padding, padding, padding, padding)
                // The listener is read when the cell is tapped, so one set after the cells were
                // built still gets the taps.
                setOnClickListener { onMetricClick?.invoke(metric.type) }
            }
            cell.addView(TextView(context).apply {
                // Falls back to the raw number when the value text is absent.
                text = metric.value ?: metric.raw.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(color)
            })
            cell.addView(TextView(context).apply {
                text = metric.displayName ?: CommentaryAction.getMetricLabel(metric.type, metric.raw)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(color)
            })
            // Zero width with weight 1 splits the row evenly: three metrics each take a third.
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
