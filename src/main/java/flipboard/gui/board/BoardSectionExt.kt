package flipboard.gui.board

import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.service.UserSessionManager
import java.util.Collections

// Members of sections, the user and favorites under the names the board files use.

/** A board with no root topic is one the user made of sources of their choosing: its title, description and sources can be edited. */
internal val Section.isEditable: Boolean
    get() = boardId != null && tocSection.rootTopic == null && meta.rootTopic.let { it == null || it == "no_root_topic-bag_board" }

internal fun Section.displayTitle(): String = title ?: remoteId

internal fun Section.sectionInfo(): TocSection = tocSection

/** Where the section's magazine is (its magazine target). */
internal val Section.target: Section.Meta
    get() = meta

/** Board sections whose topics the personalise sheet should preselect when it next opens. */
private val needingPreselection: MutableSet<String> = Collections.synchronizedSet(HashSet())

fun Section.needsTopicPreselection(): Boolean = needingPreselection.contains(remoteId)

fun Section.setNeedsTopicPreselection(needs: Boolean) {
    if (needs) needingPreselection.add(remoteId) else needingPreselection.remove(remoteId)
}

internal fun UserSessionManager.getMagazineByTarget(magazineTarget: String?): Magazine? = getMagazine(magazineTarget)

val UserSessionManager.userid: String?
    get() = userId

internal fun FavoritesManager.isFavorite(section: Section): Boolean = containsSection(section)

val Section.metadata: Section.Meta
    get() = meta
