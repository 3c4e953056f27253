/*
 * Shared by the category tiles of the first-launch picker to draw a tile as picked or not.
 */
package flipboard.gui.firstrun

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.model.FirstRunSection

object SelectCategoriesGrid {
    /** Marks a category tile picked (brand red, white title) or not. */
    @JvmStatic
    fun updateTileSelection(activity: Activity, tile: View, titleView: FLStaticTextView, section: FirstRunSection, selected: Boolean) {
        // The view's selected flag records the pick, so code can read it back from the tile.
        tile.isSelected = selected
        tile.setBackgroundColor(ContextCompat.getColor(activity, if (selected) R.color.brand_red else R.color.header_grey))
        titleView.setTextColor(ContextCompat.getColor(activity, if (selected) R.color.white else R.color.text_lightgray))
    }
}
