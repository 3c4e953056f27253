package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The same link target under the name the content guide uses. */
typealias LinkTarget = SectionNavigator

/**
 * Where a tap on a section, a link to one, a search result or a server link leads: the section's
 * screen. The section is looked up in the user's sections when navigating, and added to them as
 * pending when it is new, so the section screen finds it by its id.
 */
class SectionNavigator private constructor(private val target: () -> Section) {

    /**
     * Opens the section's screen. [initialPageIndex] -1 means the first page; [intentModifier]
     * may add extras to the intent before it starts.
     */
    @JvmOverloads
    fun navigate(context: Context, navFrom: String, initialPageIndex: Int = -1, shouldFinishOthers: Boolean = false,
                 intentModifier: ((Intent) -> Unit)? = null) {
        val section = register(target())
        val intent = sectionIntent(context, section.remoteId, navFrom, initialPageIndex, shouldFinishOthers)
        intentModifier?.invoke(intent)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun open(context: Context, navFrom: String) = navigate(context, navFrom)

    fun navigateTo(context: Context, navFrom: String) = navigate(context, navFrom)

    /** The factories, under the names their callers use. */
    object Factory {
        /** A profile found in search keeps its user's id, which a follow of it sends. */
        @JvmStatic
        fun create(item: SearchResultItem) = SectionNavigator {
            fromId(item.remoteid.toString(), item.feedType, item.title, item.service, item.imageURL).target().apply { descriptor.userid = descriptor.userid ?: item.userid }
        }
    }

    object SectionNavigatorFactory {
        @JvmStatic
        fun forSection(section: Section) = create(section)

        @JvmStatic
        fun fromLink(link: FeedSectionLink) = create(link)
    }

    companion object {
        @JvmStatic
        fun create(section: Section) = SectionNavigator { section }

        @JvmStatic
        fun create(link: FeedSectionLink) = SectionNavigator { user().getOrCreateSection(link) }

        @JvmStatic
        fun create(link: ValidSectionLink) = fromId(link.remoteid, link.feedType, link.title, link.service, link.image?.largestAvailableUrl)

        @JvmStatic
        fun forSection(section: Section) = create(section)

        @JvmStatic
        fun from(link: ValidSectionLink) = create(link)

        @JvmStatic
        fun fromSection(section: Section) = create(section)

        @JvmStatic
        fun fromSectionLink(link: FeedSectionLink) = create(link)

        /** A section the server finds by [remoteId], e.g. "resolve/flipboard/url/<encoded url>". */
        @JvmStatic
        fun forUrl(remoteId: String) = fromId(remoteId, null, null, "flipboard", null)

        @JvmStatic
        fun fromId(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?) =
                SectionNavigator { user().getOrCreateSection(remoteId, feedType, title, service ?: "flipboard", imageUrl, false) }

        @JvmStatic
        fun navigate(target: SectionNavigator, context: Context, navFrom: String) = target.navigate(context, navFrom)

        private fun user() = FlipboardManager.instance.user

        /** The user's own section of this id, or [section] added to the user's pending sections. */
        private fun register(section: Section): Section {
            val user = user()
            return user.getSectionById(section.remoteId) ?: section.also { user.addPendingSection(it) }
        }

        private fun sectionIntent(context: Context, sectionId: String, navFrom: String, initialPageIndex: Int, shouldFinishOthers: Boolean): Intent {
            val intent = Intent().setClassName(context, "flipboard.activities.SectionActivity")
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            if (initialPageIndex != -1) {
                intent.putExtra("extra_initial_page_index", initialPageIndex)
            }
            intent.putExtra("should_finish_other_section_activities", shouldFinishOthers)
            return intent
        }
    }
}
