/*
 * The background and text colour come from state lists keyed on the selected state, so calling
 * setSelected is all it takes to switch looks. The constructor fixes size, padding and one-line
 * layout. bind sets the text and a tap that opens the topic. Touch handling only adds a scale
 * animation before the normal handling.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import flipboard.app.R

/**
 * A topic shown as a rounded tag: outlined when not selected, filled in brand red when selected.
 * With touch scaling on, it shrinks a little while pressed.
 */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /**
     * Off by default, and read on each touch event, so turning it on takes effect with the next
     * press.
     */
    var isTouchScalingEnabled = false

    init {
        val density = resources.displayMetrics.density
        val red = ContextCompat.getColor(context, R.color.brand_red)
        val gray = ContextCompat.getColor(context, R.color.gray_medium)
        // A rounded rectangle with a 16 dp corner radius and a stroke about 1 dp wide: density
        // 2.625 rounds to 3 px.
        fun pill(fill: Int, stroke: Int) = GradientDrawable().apply {
            cornerRadius = 16 * density
            setColor(fill)
            setStroke(Math.round(density), stroke)
        }
        background = StateListDrawable().apply {
            // The selected entry comes first because a state list takes the first entry that
            // matches, and the empty state set matches everything.
            addState(intArrayOf(android.R.attr.state_selected), pill(red, red))
            // A fill of 0 leaves the inside transparent, so only the gray outline shows.
            addState(intArrayOf(), pill(0, gray))
        }
        // The text colours follow the same rule: white when selected, black otherwise.
        setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.black))))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER
        maxLines = 1
        val horizontal = Math.round(12 * density)
        val vertical = Math.round(6 * density)
        setPadding(horizontal, vertical, horizontal, vertical)
    }

    fun setTopicText(topic: String?) {
        text = topic
    }

    /** Shows the topic [link] of [item] in [section]; a tap opens the topic. */
    fun bind(section: flipboard.service.Section, item: flipboard.model.FeedItem, link: flipboard.model.FeedSectionLink) {
        text = link.title
        setOnClickListener { flipboard.gui.section.SectionNavigator.create(link).open(context, "topic_tag") }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isTouchScalingEnabled) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
        }
        // The event always reaches the normal handling, so clicks still work with scaling on. A
        // finger that slides off the tag leaves it shrunk until up or cancel.
        return super.onTouchEvent(event)
    }
}
