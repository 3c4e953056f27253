package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * The tabs of the profile page: each is logged with its usage action when chosen, selects its
 * metric in the metric bar and shows its child of the content flipper.
 */
enum class ProfileTab(val usageType: UsageEvent.EventAction, val metricType: String, val index: Int) {
    MAGAZINES(UsageEvent.EventAction.tap_magazines, "magazineCount", 0),
    GROUPS(UsageEvent.EventAction.tap_groups, "groupCount", 1)
}
