package flipboard.gui

import android.view.View

/**
 * A page of the bottom navigation: its view, entered from somewhere (for usage events), and
 * released when the navigation goes away.
 */
interface NavigableView {
    val view: View
    fun enterFrom(navFrom: String?)
    fun recycle()
}
