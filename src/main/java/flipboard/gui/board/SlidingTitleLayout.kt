package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The carousel's header: the titles of the pages side by side, sliding with the pager so the
 * current page's title sits in the middle and its neighbours peek in from the sides.
 */
class SlidingTitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val titleViews = mutableListOf<TextView>()
    private var position = 0f

    fun setTitles(titles: List<String>) {
        removeAllViews()
        titleViews.clear()
        for (title in titles) {
            val titleView = TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                maxLines = 1
            }
            titleViews.add(titleView)
            addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        setPosition(position)
    }

    /** position: the pager's page plus its scroll offset, e.g. 1.5 halfway from page 1 to 2. */
    fun setPosition(position: Float) {
        this.position = position
        val step = width / 2f
        titleViews.forEachIndexed { index, titleView ->
            val distance = index - position
            titleView.translationX = distance * step
            titleView.alpha = Math.max(0f, 1f - Math.abs(distance))
            titleView.visibility = if (Math.abs(distance) < 1.5f) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        setPosition(position)
    }
}
