package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.toolbox.AndroidUtil

/**
 * Item decoration to add padding between rows and columns in a RecyclerView
 */
class GridSpacingItemDecoration(
    context: Context,
    /**
     * How many columns the grid has
     */
    private val spanCount: Int,
    /**
     * The spacing between columns
     */
    private val spacing: Int = AndroidUtil.dpToPx(2f, context),
    /**
     * The spacing between rows
     */
    private val topSpacing: Int = AndroidUtil.dpToPx(2f, context)
) : RecyclerView.ItemDecoration() {

    /**
     * Without a GridLayoutManager no offsets are set.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                state: RecyclerView.State) {

        val position = parent.getChildAdapterPosition(view)
        (parent.layoutManager as? GridLayoutManager)?.let {
            val spanIndex = it.spanSizeLookup.getSpanIndex(position, spanCount)
            val spanSize = it.spanSizeLookup.getSpanSize(position)
            val column = spanIndex % spanCount
            val columnEnd = (spanIndex + spanSize - 1) % spanCount
            // Each gap between neighbours sums to spacing. With 3 columns and spacing 6: column 0
            // gets 0/4, column 1 gets 2/2, column 2 gets 4/0, so both gaps are 6 and the outer
            // edges 0.
            val columnStartOffset = column * spacing / spanCount
            // Items spanning several columns take their right offset from the last column they
            // cover.
            val columnEndOffset = spacing - (columnEnd + 1) * spacing / spanCount
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = columnEndOffset
                outRect.right = columnStartOffset
            } else {
                outRect.left = columnStartOffset
                outRect.right = columnEndOffset
            }

            // If the item is not in the first row, add the spacing between rows
            if (position > spanIndex) {
                outRect.top = topSpacing
            }
        }
    }

    companion object
}
