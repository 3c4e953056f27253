/*
 * Wraps a popup menu anchored to a view and keeps a map from each added menu item to its click
 * handler. The single listener set in init looks up the clicked item in that map and runs its
 * handler. Items are added through addItem or addTitledItem before show displays the popup.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View

class ActionMenu(context: Context, anchor: View) {
    private val popupMenu: PopupMenu = PopupMenu(context, anchor)
    /**
     * Keyed by the MenuItem instances that the menu's add calls return, so only items added
     * through this class have a handler.
     */
    private val menuItemHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                val clickHandler = menuItemHandlers[menuItem]
                clickHandler?.invoke()
                // Returning false for an item with no handler reports the click as not consumed.
                return clickHandler != null
            }
        })
    }

    /**
     * The Int form of menu.add treats itemId as a string resource for the title, and the content
     * description copies the resolved title.
     */
    fun addItem(itemId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(itemId)
                .setEnabled(enabled)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuItemHandlers[menuItem] = clickHandler
    }

    fun addTitledItem(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(title)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuItemHandlers[menuItem] = clickHandler
    }

    fun show() {
        popupMenu.show()
    }
}
