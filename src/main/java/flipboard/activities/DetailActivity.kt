package flipboard.activities

import android.os.Bundle
import flipboard.app.R
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.Navigation

/**
 * One item of a section, opened as a tap on it in the feed opens it; the section's feed is
 * fetched first when the item is not among its loaded items. Closes itself after.
 */
class DetailActivity : FlipboardActivity() {
    override fun getPageName() = "detail"

    private var itemSubscriber: EmptySubscriber<Section.ItemEvent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a section the user does not follow (a link's) is added to the pending ones
        val section = FlipboardManager.instance.user.getOrCreateSection(intent.getStringExtra("extra_section_id") ?: return finish(), null, null, "flipboard", null, false)
        if (!open(section)) {
            ObservableHelper.observeOnMain(section.itemEventBus.events)
                    .filter { it is Section.ItemEvent.Finished || it is Section.ItemEvent.Error }
                    .first()
                    .subscribe(object : EmptySubscriber<Section.ItemEvent>() {
                        override fun onNext(value: Section.ItemEvent) {
                            if (!open(section)) toaster.showError(getString(R.string.something_wrong_error_message))
                            finish()
                        }
                    }.also { itemSubscriber = it })
            FeedRefresher.refresh(section, true, 0)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        itemSubscriber?.unsubscribe()
        super.onDestroy()
    }

    private fun open(section: Section): Boolean {
        val item = section.items?.find { it.id == intent.getStringExtra("extra_item_id") } ?: return false
        Navigation.openFeedItem(this, section, item, intent.getStringExtra("extra_nav_from") ?: "detail", false, false, null)
        return true
    }
}
