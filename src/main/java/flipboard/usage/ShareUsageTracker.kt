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

    /** A prompt (its type) was shown to a user of the given kind. */
    @JvmStatic
    fun logPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) = logPrompt(UsageEvent.EventAction.display, type, method)

    /** The user took the prompt's offer. */
    @JvmStatic
    fun logPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) = logPrompt(UsageEvent.EventAction.click, type, method)

    private fun logPrompt(action: UsageEvent.EventAction, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, method)
                .submit()
    }

    /** The event of a share coming in from another app, into the section [sectionId] when one is named. */
    @JvmStatic
    fun createShareEvent(sectionId: String?, navFrom: String): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.app)
                    .set(UsageEvent.CommonEventData.section_id, sectionId).set(UsageEvent.CommonEventData.nav_from, navFrom)
}
