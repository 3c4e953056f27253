package flipboard.util

import flipboard.toolbox.usage.UsageEvent

/** Usage events of boards (sections made of topics), sent as section events of type "board". */
object BoardUsage {
    @JvmStatic
    fun createEvent(action: UsageEvent.EventAction): UsageEvent =
            UsageEvent.create(action, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.type, "board")
}
