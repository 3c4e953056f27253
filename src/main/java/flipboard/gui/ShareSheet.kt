package flipboard.gui

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker

/**
 * The sheet that flips a shared [item] into a magazine or group the user picks ([FlipUIPresenter]),
 * with [message] as its caption; [onDone] runs once the flip is sent. The sheet callback is told
 * whenever the list grows (e.g. when the groups arrive), so the host can show it whole.
 */
class ShareSheet(private val activity: FlipboardActivity, private val section: Section?, private val item: FeedItem,
                 private val message: String?, private val navFrom: String, private val onDone: () -> Unit) {
    private var sheetCallback: (() -> Unit)? = null

    val contentView: View = FlipUIPresenter(activity, section?.remoteId) { magazine ->
        FlipboardManager.instance.flapClient.api.compose(message ?: "", "flipboard", item.sourceURL, section?.remoteId, listOf(magazine.magazineTarget), null)
                .subscribeOnIo().observeOnMain()
                .subscribe({ result ->
                    if (result.success) {
                        ShareUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, "flipboard")
                                .set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.target_id, magazine.remoteid).submit()
                        activity.toaster.show(StringFormatter.format(activity.getString(R.string.flipped_into_format), magazine.title))
                        onDone()
                    } else {
                        activity.toaster.showError(result.errormessage ?: activity.getString(R.string.flip_error_generic))
                    }
                }, { activity.toaster.showError(activity.getString(R.string.flip_error_generic)) })
    }.contentView.apply {
        addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom -> if (bottom - top > oldBottom - oldTop) sheetCallback?.invoke() }
    }

    fun setSheetCallback(callback: () -> Unit) {
        sheetCallback = callback
    }
}
