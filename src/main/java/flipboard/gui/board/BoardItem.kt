/*
 * Models the entries of a board list as either a single creator entry or a section entry, each
 * carrying a position index that can be changed.
 */
package flipboard.gui.board

import flipboard.service.Section

sealed class BoardItem(var index: Int) {

    class CreatorItem(index: Int) : BoardItem(index) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionItem(index: Int, val section: Section) : BoardItem(index) {
        var owner: PageContent? = null

        override fun toString(): String {
            return section.title + " : " + section.id
        }
    }
}
