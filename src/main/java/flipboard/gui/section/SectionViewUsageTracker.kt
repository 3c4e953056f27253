package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Times one viewing of a section's page (from [start] until [logSectionView] or [stop]) and counts
 * the items seen and opened in it; [logSectionView] sends it as a section exit event. Each logged
 * view is also told on [events], so other pages of the same section can add its time.
 */
class SectionViewUsageTracker(private val isPackage: Boolean) {
    /** A logged view of a section: its id and the time spent in it (ms). */
    class SectionViewEvent(val sectionId: String, val timeSpent: Long)

    private var count = 0
    private var startTime = 0L
    private var visible = false
    private val seenItemIds = LinkedHashSet<String>()

    var isActive = false
        private set

    /** Time spent (ms) before the current stretch, added to when the view is logged. */
    var timeSpent = 0L

    /** The items opened from the page. */
    fun getCount() = count

    fun setCount(count: Int) {
        this.count = count
    }

    fun start(section: Section, navFrom: String) {
        isActive = true
        timeSpent = 0
        count = 0
        visible = false
        seenItemIds.clear()
        startTime = System.currentTimeMillis()
    }

    fun resume() {
        startTime = System.currentTimeMillis()
    }

    fun stop() {
        isActive = false
    }

    /** An item of [section] scrolled into view. */
    fun addSection(section: Section, item: FeedItem, navFrom: String) {
        item.id?.let { seenItemIds.add(it) }
    }

    /** Whether the page was seen to its end. */
    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun logSectionView(section: Section, navFrom: String) {
        if (!isActive) return
        isActive = false
        timeSpent += System.currentTimeMillis() - startTime
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                .set(UsageEvent.CommonEventData.number_items, seenItemIds.size)
                .set(UsageEvent.CommonEventData.view_count, count)
                .set(UsageEvent.CommonEventData.type, if (isPackage) "package" else "section")
                .set("reached_end", visible)
                .submit()
        viewEvents.onNext(SectionViewEvent(section.remoteId, timeSpent))
    }

    companion object {
        private val viewEvents = PublishSubject.create<SectionViewEvent>()

        fun events(): Observable<SectionViewEvent> = viewEvents
    }
}
