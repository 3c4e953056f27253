/*
 * Fills an ActionMenu with actions for one section. First it adds a single home entry, which is
 * either remove or add depending on whether FavoritesManager already holds the section. Then it
 * may add a delete entry. Each item's handler calls onSelect first and then either starts the
 * change through BoardSectionActions.runWithLoading or opens a dialog. Building the sheet only
 * registers callbacks, and nothing changes until the user picks an item.
 */
package flipboard.gui.section.actions

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.showDeleteSectionDialog
import flipboard.gui.board.metadata
import flipboard.gui.board.userid
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionActionSheet {
    val tilePlaceholderIds = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)

    fun showSectionActionSheet(presenter: ActionMenu,
                               flipboardActivity: FlipboardActivity, section: Section,
                               navMethod: UsageEvent.MethodEventData,
                               navFrom: String,
                               shouldAddDelete: Boolean = true,
                               showAddRemove: Boolean = true,
                               onSelect: () -> Unit = {}) {
        // The favorites check runs when the sheet is built, so the entry shown reflects the state
        // at that moment, not when the user taps it.
        if (FavoritesManager.containsSection(section)) {
            // When showAddRemove is false, a section already on home gets no home entry, but a
            // section not on home still gets the add entry.
            if (showAddRemove) {
                presenter.addTitledItem(flipboardActivity.getString(R.string.action_sheet_remove_from_home)) {
                    onSelect()
                    val dialog = ConfirmDialog()
                    dialog.setMessage(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                    dialog.setPositiveButton(R.string.remove_button)
                    dialog.setNegativeButton(R.string.cancel_button)
                    dialog.setCallback(object : DialogListener() {
                        override fun onPositive(dialog: DialogFragment) {
                            // The removal request is created only inside onPositive, so cancelling
                            // leaves the section on home.
                            BoardSectionActions.runWithLoading(FavoritesManager.removeFavorites(listOf(section), navFrom), flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, false)
                        }
                    })
                    dialog.show(flipboardActivity, "remove_from_home")
                }
            }
        } else {
            presenter.addItem(R.string.action_sheet_add_to_home) {
                onSelect()
                // Unlike removal, adding starts immediately with no confirmation dialog.
                BoardSectionActions.runWithLoading(FavoritesManager.addFavorite2(section, navFrom),
                    flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom, false)
            }
        }

        // Non-magazine sections can only be deleted by the owner of their magazine target
        if (shouldAddDelete && (section.isMagazine || FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.currentUser.userId)) {
            // The delete entry appears for any magazine, or for another section when the userid of
            // the author of the current user's magazine matching section.meta.magazineTarget
            // equals the current user's userId.
            presenter.addTitledItem(flipboardActivity.getString(R.string.action_sheet_delete_section)
            ) {
                onSelect()
                // Magazines get a delete confirmation dialog keyed by their remote id, while other
                // sections go straight to BoardSectionActions.deleteMagazine.
                if (section.isMagazine) {
                    showDeleteSectionDialog(section, flipboardActivity, section.getRemoteId(), navMethod, navFrom)
                } else {
                    BoardSectionActions.deleteMagazine(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }


    }

}
