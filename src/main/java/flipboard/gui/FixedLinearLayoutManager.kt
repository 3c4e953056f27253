package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/**
 * A LinearLayoutManager without predictive item animations, for lists whose items change while
 * they are laid out (which otherwise makes RecyclerView report an inconsistency and crash).
 */
class FixedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
