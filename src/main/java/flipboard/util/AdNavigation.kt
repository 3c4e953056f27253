package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Opens an item that has no section of its own (an ad's video or page): a video plays in the
 * app's video player, anything else opens its URL.
 */
fun Navigation.openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) {
    val url = item.sourceURL ?: return
    if (item.type == "video") {
        VideoLauncher.launchVideoItem(activity, null, item.id, item, null, navFrom, false)
    } else {
        openUrl(activity, item.title, url, navFrom)
    }
}

/**
 * The app's user agent as the web views of ads show it: the web view's own agent followed by the
 * app's package, version and device.
 */
fun UriUtil.formatFlipboardAndroidUserAgent(webViewUserAgent: String): String {
    val manager = FlipboardManager.instance
    return sanitize("$webViewUserAgent ${manager.appContext.packageName}/${manager.appVersion} (${manager.deviceType}; Android ${manager.osVersion})")
}
