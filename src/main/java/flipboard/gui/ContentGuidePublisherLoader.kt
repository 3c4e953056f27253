/*
 * An Rx callback that takes a content guide response and gives the section the sections of its
 * "publishers" group as follow-discovery items.
 */
package flipboard.gui

import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.service.Section
import rx.functions.Action1

internal class ContentGuidePublisherLoader(private val section: Section) : Action1<ContentGuideResponse> {

    override fun call(contentGuide: ContentGuideResponse) {
        applyPublishers(contentGuide)
    }

    private fun applyPublishers(contentGuide: ContentGuideResponse) {
        // If no group has the id "publishers", or that group has no sections, the section is still
        // updated, but with an empty list.
        section.updateFollowDiscoveryItems(contentGuide.getGroups().firstOrNull {
            it.getGroupid() == "publishers"
        }?.getSections()?.map { Section.FollowDiscoveryItem(it) } ?: emptyList())
    }
}
