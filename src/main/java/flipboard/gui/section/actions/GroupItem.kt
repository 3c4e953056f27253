package flipboard.gui.section.actions

import flipboard.model.Magazine

/**
 * A community group the user belongs to, as a tile of the profile's groups grid.
 */
class GroupItem(val magazine: Magazine)
