/*
 * Lays out its single child at a size reduced by SCALE_FACTOR, then scales the child up by the
 * same factor from its top-left corner, so the child visually fills this view.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DfpMediaViewUpscaleWrapper: FrameLayout {
    lateinit var child: View

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr)

    /**
     * A second child makes this throw; onMeasure needs child to be set, so measuring with no child
     * fails.
     */
    override fun onViewAdded(child: View) {
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child
        // A zero pivot makes the scale grow rightward and downward from the origin instead of from
        // the centre.
        child.pivotX = 0F
        child.pivotY = 0F
        child.scaleX = SCALE_FACTOR
        child.scaleY = SCALE_FACTOR
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // the child is measured at the reduced size and scaled up to fill this view
        child.measure(MeasureSpec.makeMeasureSpec(scaleDown(width), MeasureSpec.getMode
        (widthMeasureSpec)), MeasureSpec.makeMeasureSpec(scaleDown(height), MeasureSpec.getMode
        (heightMeasureSpec)))
        // The wrapper takes the full spec size whatever the child measures.
        setMeasuredDimension(width, height)
    }

    companion object {
        private const val SCALE_FACTOR = 1.44f
        /**
         * For example, 720 becomes (720 / 1.44).toInt() = 500, and 500 scaled by 1.44 is 720
         * again; truncation can lose up to one pixel.
         */
        private fun scaleDown(dimen: Int) = (dimen / SCALE_FACTOR).toInt()
    }
}
