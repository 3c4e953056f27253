package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View

/**
 * A dialog that slides up from the bottom with its content; its behaviour is reachable once the
 * content is set.
 */
class SectionBottomSheetDialog(context: Context) : BottomSheetDialog(context) {

    val bottomSheetBehavior: BottomSheetBehavior<View>
        get() = BottomSheetBehavior.from(findViewById<View>(android.support.design.R.id.design_bottom_sheet)!!)

    /**
     * When true, a swipe down from the expanded state hides the sheet instead of collapsing it.
     */
    fun setSkipCollapsed(skipCollapsed: Boolean) {
        bottomSheetBehavior.skipCollapsed = skipCollapsed
    }
}
