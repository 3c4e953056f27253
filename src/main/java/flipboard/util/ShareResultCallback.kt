/*
 * Handles the outcome of a share request sent through FlapClient. On success it logs a share usage
 * event with the navigation source and, when the configured service has a past-tense alert title,
 * posts a toast and marks the item as shared on ShareHelper's handler. On error it logs a warning
 * and shows an alert whose message ShareMessageBuilder builds for the service.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.AlertHelper
import flipboard.gui.ShareMessageBuilder
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory

class ShareResultCallback(private val item: FeedItem, private val section: Section?, private val navFrom: String, private val service: ConfigService, private val activity: FlipboardActivity)
    : FlapClient.Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        ShareHelper.logger.info("successfully shared %6s", item.id!!)
        // The event category is section when the shared item is itself a section, and item
        // otherwise.
        val event = UsageEventFactory.create(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit(true)
        val shareText = service.pastTenseShareAlertTitle()
        // The item is marked shared only when the service gives a toast title. Both steps run
        // together inside the posted block.
        if (shareText != null) {
            ShareHelper.handler.post {
                activity.toaster.show(shareText)
                item.setShared()
            }
        }
    }

    override fun onError(message: String) {
        ShareHelper.logger.warn("failed to share %s: %s", item.id, message)
        AlertHelper.showAlert(activity, ShareMessageBuilder.build(activity, service))
    }
}
