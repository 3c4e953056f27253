package flipboard.util

import android.app.Activity
import android.view.View
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Where taps on parts of an item lead.
 */
object ItemClickHelper {
    /** Opens the section the item comes from: its author's, else its topic's ([title] is that section's). */
    @JvmStatic
    fun openItemSource(activity: Activity, view: View, section: Section, item: FeedItem, navFrom: String, title: String?) {
        val link = item.authorSectionLink ?: item.topicSectionLink ?: return
        SectionNavigator.create(link).navigate(activity, navFrom)
    }
}
