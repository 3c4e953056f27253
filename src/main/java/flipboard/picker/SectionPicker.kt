/*
 * Builds a vertical list for choosing one of the current user's sections, with a search row at the
 * top. Tapping a section row passes a one-element list to onPicked unless that section is already
 * selected, in which case the row shows a selected-marker icon and the tap does nothing.
 */
package flipboard.picker

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.AddRowItem
import flipboard.gui.section.SectionContentAdapter
import flipboard.gui.section.SectionItem
import flipboard.gui.section.SectionRow
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.authorDisplayName
import flipboard.service.isBoard

/**
 * A list of the user's sections (not cover stories or boards) to pick one from, under a row that
 * asks to search for another. Sections for which [isSelected] holds are marked and can't be picked
 * again.
 */
class SectionPicker(
        activity: FlipboardActivity,
        private val onPicked: (List<Section>) -> Unit,
        private val isSelected: Section.() -> Boolean,
        onSearch: () -> Unit) {

    val view = RecyclerView(activity)

    init {
        // The search row always comes first and runs onSearch when tapped.
        val rows = mutableListOf<SectionRow>(AddRowItem(activity.getString(R.string.section_picker_search_title),
                activity.getString(R.string.section_picker_search_description), R.drawable.ic_search_black_24px, onSearch))
        // Cover stories and boards are left out.
        FlipboardManager.instance.currentUser.sections.filter { !it.isCoverStories && !it.isBoard }.forEach { section ->
            val selected = section.isSelected()
            // Profile feeds get an avatar placeholder and the profile flag; other sections get a
            // gray box.
            val isProfile = section.feedType == "profile"
            rows += SectionItem(section.title, section.authorDisplayName, section.service, section.image?.let { Image(it) },
                    if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box, isProfile,
                    primaryAction = { if (!selected) onPicked(listOf(section)) },
                    secondaryActionIcon = if (selected) R.drawable.section_picker_selected else null)
        }
        val adapter = SectionContentAdapter()
        adapter.setItems(rows)
        view.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view.adapter = adapter
    }
}
