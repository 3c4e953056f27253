/*
 * Mirrors a ViewPager in a row of text tabs. setupWithPager builds one tab per page and registers
 * the layout as the pager's page listener. After that, onPageScrolled and onPageSelected keep the
 * selected position and scroll offset that onDraw turns into the indicator bar. The tabs' selected
 * state follows the selected page, while the bar follows the finger.
 */
package flipboard.gui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of tabs, one per page of a ViewPager: tapping a tab shows its page, and a bar under the
 * tabs follows the pager as it scrolls.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), ViewPager.OnPageChangeListener {

    private val indicatorPaint = Paint().apply { color = Color.DKGRAY }
    /**
     * Three dp in pixels, for example 6 on a screen of density 2.
     */
    private val indicatorHeight = 3 * resources.displayMetrics.density
    private var selectedPosition = 0
    private var selectionOffset = 0f

    init {
        orientation = HORIZONTAL
        // A LinearLayout skips onDraw by default; without this the bar is never drawn.
        setWillNotDraw(false)
    }

    /**
     * Builds the tabs for the pager's pages. [tabMode] [MODE_FIXED] shares the width equally
     * between the tabs; otherwise each tab is as wide as its title.
     */
    fun setupWithPager(tabMode: Int, pager: ViewPager, tabPage: NotificationTabPage) {
        removeAllViews()
        // Without an adapter the row stays empty and the pager is not listened to.
        val adapter = pager.adapter ?: return
        val padding = (12 * resources.displayMetrics.density).toInt()
        for (position in 0 until adapter.count) {
            val tab = TextView(context)
            tab.gravity = Gravity.CENTER
            tab.setPadding(padding, padding, padding, padding)
            val titleRes = tabPage.getTitleRes(position)
            tab.text = if (titleRes != 0) context.getString(titleRes) else adapter.getPageTitle(position)
            tab.setCompoundDrawablesWithIntrinsicBounds(0, tabPage.getIconRes(position), 0, 0)
            tab.setOnClickListener { pager.currentItem = position }
            addView(tab, if (tabMode == MODE_FIXED) LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                         else LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        // Removing first keeps a repeated setup from registering this layout twice.
        pager.removeOnPageChangeListener(this)
        pager.addOnPageChangeListener(this)
        selectedPosition = pager.currentItem
        selectionOffset = 0f
        markSelected(selectedPosition)
    }

    fun setSelectedIndicatorColors(color: Int) {
        indicatorPaint.color = color
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The pager reports the left page of the two on screen and how far, from 0 to 1, it has
        // moved toward the next.
        selectedPosition = position
        selectionOffset = positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        markSelected(position)
        // A selection made while settled moves the bar at once; during a scroll, onPageScrolled
        // keeps moving it.
        if (selectionOffset == 0f) {
            selectedPosition = position
            invalidate()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    private fun markSelected(position: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == position
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = getChildAt(selectedPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        val next = getChildAt(selectedPosition + 1)
        // Slides both edges toward the next tab: with the tab at 0..100, the next at 100..250 and
        // an offset of 0.4, the bar runs from 40 to 160.
        if (next != null && selectionOffset > 0f) {
            left += (next.left - tab.left) * selectionOffset
            right += (next.right - tab.right) * selectionOffset
        }
        canvas.drawRect(left, height - indicatorHeight, right, height.toFloat(), indicatorPaint)
    }

    companion object {
        const val MODE_SCROLLABLE = 0
        const val MODE_FIXED = 1
    }
}
