package flipboard.usage

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of launches and shares; section events come from [UsageEventFactory].
 */
object ShareUsageTracker {
    @JvmField
    val UsageEventFactory = flipboard.usage.UsageEventFactory

    @JvmStatic
    fun getSectionType(section: Section): String = UsageEventFactory.getSectionType(section)

    @JvmStatic
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, service: String?): UsageEvent =
            UsageEventFactory.create(category, action, section, item, service)

    /**
     * Records an app launch from outside (e.g. the widget), with where it came from.
     */
    @JvmStatic
    fun track(intent: Intent, sectionId: String?, item: FeedItem?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom ?: intent.getStringExtra("launch_from"))
        if (sectionId != null) {
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.id)
        }
        event.submit()
    }

    @JvmStatic
    fun trackLaunch(intent: Intent, sectionId: String?, item: FeedItem?, navFrom: String?) = track(intent, sectionId, item, navFrom)
}
