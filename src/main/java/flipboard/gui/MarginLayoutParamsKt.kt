/*
 * Sets start, top, end and bottom margins together, then resolves them for the current layout
 * direction.
 */
package flipboard.gui

import android.view.ViewGroup

fun ViewGroup.MarginLayoutParams.setMarginsRelative(start: Int, topMargin: Int, end: Int, bottomMargin: Int) {
    marginStart = start
    this.topMargin = topMargin
    marginEnd = end
    this.bottomMargin = bottomMargin
    resolveLayoutDirection(layoutDirection)
}
