package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Builds usage events about a section and, optionally, an item in it.
 */
object UsageEventFactory {
    @JvmStatic
    @JvmOverloads
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section? = null, item: FeedItem? = null, service: String? = null): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            event.set(UsageEvent.CommonEventData.type, getSectionType(section))
            if (section.partnerId != null) {
                event.set(UsageEvent.CommonEventData.partner_id, section.partnerId)
            }
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.id)
            event.set(UsageEvent.CommonEventData.item_type, item.type)
            event.set(UsageEvent.CommonEventData.url, item.sourceURL)
        }
        if (service != null) {
            event.set("service", service)
        }
        return event
    }

    /**
     * The kind of section usage events report: profile, magazine, topic, board or plain section.
     */
    @JvmStatic
    fun getSectionType(section: Section): String = when {
        section.isAuthorSection -> "profile"
        section.isMagazine -> "magazine"
        section.isTopic -> "topic"
        section.boardId != null -> "board"
        else -> "section"
    }
}
