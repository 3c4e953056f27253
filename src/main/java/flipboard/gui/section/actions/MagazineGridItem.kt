package flipboard.gui.section.actions

import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * One cell of the magazine grid. viewType 0 is a header row spanning the grid; tiles have other
 * types. Tiles that stand for a section are SectionItems, which is what a tap opens.
 */
abstract class MagazineGridItem(val viewType: Int) {

    /** A tile that opens a section. */
    abstract class SectionItem(viewType: Int) : MagazineGridItem(viewType) {
        abstract val section: Section
    }

    class MagazineTile(val magazine: Magazine) : SectionItem(1) {
        override val section: Section
            get() = sectionOf(magazine)
    }

    class BoardItem(val board: TocSection) : SectionItem(2) {
        override val section: Section
            get() = FlipboardManager.instance.currentUser.findSection(board.remoteid) ?: Section(board)
    }

    class HeaderRow(val title: String) : MagazineGridItem(0)

    class FindFriendsItem(val userId: String) : MagazineGridItem(3)

    companion object {
        /**
         * The user's own section for the magazine when it follows it, else a new one. A community
         * group listed here is one the user belongs to, so its section is marked as joined.
         */
        @JvmStatic
        fun sectionOf(magazine: Magazine): Section {
            val section = FlipboardManager.instance.currentUser.findSection(magazine.remoteid)
                    ?: Section(magazine.remoteid, magazine.feedType, magazine.title, magazine.service ?: "flipboard",
                            magazine.imageURL ?: magazine.image?.image, !magazine.isMagazineVisible)
            if (section.meta.magazineTarget == null) {
                section.meta.magazineTarget = magazine.magazineTarget
            }
            if (magazine.feedType == "community") {
                section.meta.isMember = true
                section.meta.joinTarget = magazine.magazineTarget
            }
            return section
        }
    }
}
