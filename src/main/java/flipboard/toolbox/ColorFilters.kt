/*
 * Builds colour filters that tint drawings, from a colour value or a colour resource.
 */
package flipboard.toolbox

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.annotation.ColorRes

object ColorFilters {
    /** Tints with [color] (the drawn shape keeps its alpha). */
    @JvmStatic
    fun create(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /**
     * Resolves the resource with colorOf, then tints with that colour.
     */
    @JvmStatic
    fun create(context: Context, @ColorRes colorRes: Int): ColorFilter = create(context.colorOf(colorRes))
}
