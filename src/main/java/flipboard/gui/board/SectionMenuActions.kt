package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.usage.UsageEvent

/**
 * Adds an edit item to this menu for editable sections and a personalize item for all others.
 */
fun ActionMenu.showSectionOptions(
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onSelect: () -> Unit) {
    // Exactly one item is added: editable sections lead to the section actions, all others to the
    // personalize sheet.
    if (section.isEditable) {
        addTitledItem(StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            showSectionActions(activity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.magazine_menu_personalize) {
            onSelect()
            showSectionSheet(activity, section, navMethod, navFrom)
        }
    }
}

/**
 * Adds an edit item to this menu when the current user is the author of the section's magazine.
 */
fun ActionMenu.showOwnerSectionOptions(
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onSelect: () -> Unit) {
    // A section whose target doesn't match one of the current user's magazines gets no item.
    val magazine = FlipboardManager.instance.currentUser.getMagazineByTarget(section.target.magazineTarget)
    // Any user other than the magazine's author gets no item from this function.
    if (magazine != null && FlipboardManager.instance.currentUser.userid == magazine.author.userid) {
        addTitledItem(StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), section.title)) {
            onSelect()
            showMagazineEditMenu(activity, section, magazine, navMethod, navFrom)
        }
    }
}
