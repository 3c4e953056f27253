package flipboard.gui.drag

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Drag-to-reorder for a RecyclerView through ItemTouchHelper. Rows move while dragged
 * (onItemMove) and the whole move is reported once, on drop, from the start to the end position.
 * A grid drags in four directions, a list up and down. Long press does not start a drag when the
 * caller starts it itself (a handle); a grid starts it on long press.
 */
class RecyclerDragCallback(private val listener: ReorderListener, private val layoutManager: RecyclerView.LayoutManager, private val isGrid: Boolean) : ItemTouchHelper.Callback() {

    interface ReorderListener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun onItemDrop(from: Int, draggedItemViewHolder: RecyclerView.ViewHolder, to: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
        fun onItemDismissed(position: Int) {}
        fun onDragStateChanged(state: Int) {}
    }

    private var dragFrom = RecyclerView.NO_POSITION
    private var dragTo = RecyclerView.NO_POSITION
    private var dropViewHolder: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDrag(viewHolder)) {
            return 0
        }
        val dragFlags = if (isGrid) ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END else ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(dragFlags, 0)
    }

    override fun isLongPressDragEnabled() = isGrid

    override fun isItemViewSwipeEnabled() = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (!listener.canDrag(target)) {
            return false
        }
        if (dragFrom == RecyclerView.NO_POSITION) {
            dragFrom = viewHolder.adapterPosition
        }
        dragTo = target.adapterPosition
        dropViewHolder = target
        listener.onItemMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemDismissed(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        listener.onDragStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val dropped = dropViewHolder
        if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION && dropped != null) {
            listener.onItemDrop(dragFrom, viewHolder, dragTo, dropped)
        }
        dragFrom = RecyclerView.NO_POSITION
        dragTo = RecyclerView.NO_POSITION
        dropViewHolder = null
    }
}
