package flipboard.remoteservice

import android.content.Context
import flipboard.gui.section.SectionNavigator

/** Opens an item of the content library (a feed the server finds by its id). */
object LibraryItemNavigator {
    /** False when the link names no item. */
    @JvmStatic
    fun openLibraryItem(context: Context, category: String?, locale: String?, contentType: String?, itemId: String?): Boolean {
        itemId ?: return false
        SectionNavigator.fromId(itemId, contentType, null, "flipboard", null).navigate(context, "library_item")
        return true
    }
}
