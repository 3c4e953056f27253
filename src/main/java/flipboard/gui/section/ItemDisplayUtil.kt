package flipboard.gui.section

import flipboard.gui.section.cover.CoverAuthor
import flipboard.model.FeedItem
import flipboard.service.Section

/** What a feed's cover shows about its section. */
object ItemDisplayUtil {
    /**
     * The people a magazine cover names: the cover item's author (or else the magazine's), then the
     * magazine's contributors, each once.
     */
    @JvmStatic
    fun getContributors(section: Section, coverItem: FeedItem): List<CoverAuthor> {
        val names = LinkedHashSet<String>()
        (coverItem.authorDisplayName ?: section.meta.authorDisplayName)?.takeIf { it.isNotBlank() }?.let { names.add(it) }
        section.meta.contributors?.forEach { contributor ->
            contributor.authorDisplayName?.takeIf { it.isNotBlank() }?.let { names.add(it) }
        }
        return names.map { CoverAuthor(it) }
    }
}
