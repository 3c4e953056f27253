/*
 * Turns account events into usage events: both subclasses build an activated event in the app
 * category and differ only in the method value, existing_user or new_user.
 */
package flipboard.tracking

import flipboard.toolbox.usage.UsageEvent

/**
 * An account event the usage tracker records.
 */
abstract class TrackingEvent {
    /**
     * Each call takes an event from UsageEvent.create; the caller still has to submit it.
     */
    abstract fun toUsageEvent(): UsageEvent
}

class ExistingAccountEvent : TrackingEvent() {
    override fun toUsageEvent(): UsageEvent = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
}

class NewAccountEvent : TrackingEvent() {
    override fun toUsageEvent(): UsageEvent = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user)
}
