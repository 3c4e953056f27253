package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base for views that measure and place their children by hand. Children carry margins
 * (MarginLayoutParams); a child that is GONE is not measured and takes no space. The helpers
 * return the space a child used, margins included, so a subclass can stack children by adding
 * up the results.
 */
open class AdContainerView : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Measures the child against the given specs, its margins taken out; nothing when it is GONE.
     */
    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    public override fun measureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is MarginLayoutParams

    companion object {
        private val View.margins: MarginLayoutParams?
            get() = layoutParams as? MarginLayoutParams

        private val View.leftMargin: Int get() = margins?.leftMargin ?: 0
        private val View.topMargin: Int get() = margins?.topMargin ?: 0
        private val View.rightMargin: Int get() = margins?.rightMargin ?: 0
        private val View.bottomMargin: Int get() = margins?.bottomMargin ?: 0

        /** Measured width plus horizontal margins; 0 when GONE. */
        val View.usedWidth: Int
            get() = if (visibility == View.GONE) 0 else measuredWidth + leftMargin + rightMargin

        /** Measured height plus vertical margins; 0 when GONE. */
        val View.usedHeight: Int
            get() = if (visibility == View.GONE) 0 else measuredHeight + topMargin + bottomMargin

        @JvmStatic
        fun getVerticalMargin(view: View): Int = view.topMargin + view.bottomMargin

        private fun View.horizontalPosition(left: Int, right: Int, gravity: Int): Int {
            return when (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - rightMargin - measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + leftMargin + (right - left - usedWidth) / 2
                else -> left + leftMargin
            }
        }

        private fun View.verticalPosition(top: Int, bottom: Int, gravity: Int): Int {
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - bottomMargin - measuredHeight
                Gravity.CENTER_VERTICAL -> top + topMargin + (bottom - top - usedHeight) / 2
                else -> top + topMargin
            }
        }

        /**
         * Places the child with its top margin below [top], across [left, right] by the horizontal
         * gravity. Returns the height it used.
         */
        @JvmStatic
        fun layoutView(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) {
                return 0
            }
            val x = child.horizontalPosition(left, right, gravity)
            val y = top + child.topMargin
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return child.usedHeight
        }

        /**
         * Places the view with its bottom margin above [bottom], across [left, right] by the
         * horizontal gravity. Returns the height it used.
         */
        fun View.layoutFromBottom(bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (visibility == View.GONE) {
                return 0
            }
            val x = horizontalPosition(left, right, gravity)
            val y = bottom - bottomMargin - measuredHeight
            layout(x, y, x + measuredWidth, y + measuredHeight)
            return usedHeight
        }

        /**
         * Places the child with its right margin left of [right], between [top] and [bottom] by the
         * vertical gravity. Returns the width it used.
         */
        @JvmStatic
        fun layoutFromRight(child: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) {
                return 0
            }
            val x = right - child.rightMargin - child.measuredWidth
            val y = child.verticalPosition(top, bottom, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return child.usedWidth
        }

        /** Gives the child the whole rectangle less its margins. */
        @JvmStatic
        fun layoutFill(child: View, left: Int, top: Int, right: Int, bottom: Int) {
            if (child.visibility != View.GONE) {
                child.layout(left + child.leftMargin, top + child.topMargin, right - child.rightMargin, bottom - child.bottomMargin)
            }
        }

        /**
         * Places the view from [start] towards the end (rightwards, or leftwards when [rtl]),
         * between [top] and [bottom] by the vertical gravity. Returns the signed advance along the
         * row: the width used, negative when [rtl].
         */
        fun View.place(start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            if (visibility == View.GONE) {
                return 0
            }
            val x = if (rtl) start - rightMargin - measuredWidth else start + leftMargin
            val y = verticalPosition(top, bottom, gravity)
            layout(x, y, x + measuredWidth, y + measuredHeight)
            return if (rtl) -usedWidth else usedWidth
        }

        /**
         * Places the view from [end] back towards the start; the mirror of [place]. Returns the
         * signed advance: negative the width used, positive when [rtl].
         */
        fun View.placeFromEnd(end: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            return place(end, top, bottom, gravity, !rtl)
        }
    }
}
