package flipboard.gui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpacingItemDecoration(private val headerCount: Int, private val spacing: Int): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
            state: RecyclerView.State) {
        // Views with parent.getChildAdapterPosition(view) below headerCount get spacing on top. All others get no
        // offset.
        outRect.set(0, if (parent.getChildAdapterPosition(view) < headerCount) spacing else 0, 0, 0)
    }
}
