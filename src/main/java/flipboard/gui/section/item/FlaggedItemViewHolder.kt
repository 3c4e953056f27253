package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The placeholder shown instead of an item the user hid: the given layout, made for [parent].
 */
class FlaggedItemViewHolder(context: Context, parent: ViewGroup, layoutRes: Int) {
    val view: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
}
