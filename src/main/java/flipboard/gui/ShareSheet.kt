package flipboard.gui

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.AppServices

/**
 * The sheet that flips a shared [item] into a magazine or group the user picks ([FlipUIPresenter]),
 * with [message] as its caption; [onDone] runs once the flip is sent. The sheet callback is told
 * whenever the list grows (e.g. when the groups arrive), so the host can show it whole.
 */
class ShareSheet(private val activity: FlipboardActivity, private val section: Section?, private val item: FeedItem,
                 private val message: String?, private val navFrom: String, private val onDone: () -> Unit) {
    private var sheetCallback: (() -> Unit)? = null

    val contentView: View = FlipUIPresenter(activity, section?.remoteId) { magazine ->
        AppServices.sendFlip(activity, section, item, magazine, message, navFrom, onDone)
    }.contentView.apply {
        setBackgroundResource(R.color.background_light)
        addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom -> if (bottom - top > oldBottom - oldTop) sheetCallback?.invoke() }
    }

    fun setSheetCallback(callback: () -> Unit) {
        sheetCallback = callback
    }
}
